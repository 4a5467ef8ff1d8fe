package com.hp.eos.android.event.notification;

import com.hp.eos.luajava.LuaState;
import com.hp.eos.luajava.LuaTableCompatibleState;

/**
 * This is deviceRotate event, dispatch when device's sensor detect
 * the device direction change.
 *
 */
public class WillRotateDirectionEvent extends BroadcastEvent implements LuaTableCompatibleState {

    public String mDirection;

    /**
     * Broadcast event always named "WillRotateDirection"; the direction string is stored as given.
     */
    public WillRotateDirectionEvent(String direction) {
        super("WillRotateDirection");
        mDirection = direction;
    }

    public String getDirection() {
        return mDirection;
    }

    /**
     * Intentionally empty: exposing this event to Lua pushes no extra state.
     */
    @Override
    public void setCurrentState(LuaState luaState) {

    }
}
