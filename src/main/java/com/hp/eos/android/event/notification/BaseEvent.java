/*
 * Event keyed by a string that EventDispatcher uses to find bound actions. broadcast decides
 * whether more than one action runs, and stopPropagation halts a broadcast. The one-argument
 * constructor leaves broadcast false.
 */
package com.hp.eos.android.event.notification;

public class BaseEvent extends AbstractLuaTableCompatible {
    protected String key;
    private boolean broadcast;
    private boolean propagationStopped;

    public BaseEvent(String key, boolean broadcast) {
        this.key = key;
        this.broadcast = broadcast;
        propagationStopped = false;
    }

    public BaseEvent(String key) {
        this.key = key;
    }

    public void stopPropagation() {
        this.propagationStopped = true;
    }

    public String getKey() {
        return this.key;
    }

    public boolean isBroadcast() {
        return this.broadcast;
    }

    public boolean isPropagationStopped() {
        return this.propagationStopped;
    }
}
