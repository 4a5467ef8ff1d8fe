/*
 * Maps event keys to ordered lists of actions. bind appends an action under a key, unbind removes
 * it, and dispatchEvent runs an event key's actions in binding order. post does the same
 * asynchronously on a background pool with a LuaEvent. Both the map and each list are
 * synchronized.
 */
package com.hp.eos.android.event.notification;

import android.util.Log;

import com.hp.eos.android.event.notification.action.EventAction;
import com.hp.eos.android.event.notification.action.EventActionWrapper;
import com.hp.eos.android.event.notification.action.LuaEventAction;
import com.hp.eos.android.utils.ThreadPool;
import com.hp.eos.luajava.LuaFunction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventDispatcher {

    private String TAG = getClass().getSimpleName();
    private Map<String, List<EventAction>> eventsMap = Collections
            .synchronizedMap(new HashMap<String, List<EventAction>>());

    public int dispatchEvent(BaseEvent event) {

        List<EventAction> actions = eventsMap.get(event.getKey());

        Log.i(TAG, "dispatch " + event + " actions: " + actions);

        int cnt = 0;
        if (actions != null) {
            // Works on a snapshot, so binds and unbinds made by an action take effect from the
            // next dispatch.
            List<EventAction> actionsSafe = new ArrayList<EventAction>();
            actionsSafe.addAll(actions);

            for (EventAction action : actionsSafe) {
                action.perform(event);

                cnt++;

                // A non-broadcast event stops after its first action; a broadcast stops once an
                // action calls stopPropagation. With three actions where the second stops it, the
                // result is 2.
                if (!event.isBroadcast() || event.isPropagationStopped())
                    break;
            }
        }

        return cnt;
    }

    public EventActionWrapper bind(String key, EventAction action) {
        List<EventAction> actions = eventsMap.get(key);

        if (actions == null) {
            actions = Collections.synchronizedList(new ArrayList<EventAction>());
            eventsMap.put(key, actions);
        }

        actions.add(action);

        return new EventActionWrapper(action, key, this);
    }

    public void unbind(String key, EventAction action) {
        List<EventAction> actions = eventsMap.get(key);

        // List.remove drops only the first equal entry, so an action bound twice must be unbound
        // twice.
        if (actions != null)
            actions.remove(action);
    }

    public EventActionWrapper _LUA_bind(String key, LuaFunction action) {
        return bind(key, new LuaEventAction(action));
    }

    public void post(final String key, final Object object) {
        ThreadPool.executeBack(new Runnable() {

            @Override
            public void run() {
                LuaEvent luaEvent = new LuaEvent(key, object);
                dispatchEvent(luaEvent);

            }
        });

    }
}
