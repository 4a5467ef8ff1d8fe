/*
 * Event whose one-argument constructor turns broadcast on, so all bound actions run unless
 * propagation stops.
 */
package com.hp.eos.android.event.notification;

public class BroadcastEvent extends BaseEvent {

    public BroadcastEvent(String key, boolean broadcast) {
        super(key, broadcast);
    }

    public BroadcastEvent(String key) {
        super(key, true);
    }
}
