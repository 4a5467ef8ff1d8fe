/*
 * Broadcast event under the NETWORK_CHANGED key, with an arbitrary payload exposed by getObject
 * that Lua reads through the "object" key.
 */
package com.hp.eos.android.event.notification;

public class NetWorkChangeEvent extends BroadcastEvent {

    private Object object;

    public NetWorkChangeEvent(Object object) {
        super(EventConstants.EventNetWorkChange);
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
