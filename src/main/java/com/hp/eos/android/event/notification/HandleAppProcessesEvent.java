package com.hp.eos.android.event.notification;

/**
 * Broadcast event that carries only the key it is given.
 */
public class HandleAppProcessesEvent extends BroadcastEvent {
    public HandleAppProcessesEvent(String key) {
        super(key);
    }
}
