/*
 * Broadcast event with a caller-chosen key and payload; EventDispatcher.post builds one on a
 * background thread.
 */
package com.hp.eos.android.event.notification;

public class LuaEvent extends BroadcastEvent {

    private Object object;

    public LuaEvent(String key, Object object) {
        super(key);
        this.object = object;
    }

    public Object getObject() {
        return object;
    }

    @Override
    public String toString() {
        return "LuaEvent(key=" + key + " object=" + object + ")";
    }
}
