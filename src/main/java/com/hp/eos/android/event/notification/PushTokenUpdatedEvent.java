/*
 * Broadcast event under the PushTokenUpdated key carrying a token string read through getToken;
 * the no-argument form leaves the token null.
 */
package com.hp.eos.android.event.notification;

public class PushTokenUpdatedEvent extends BroadcastEvent {

    private String token;

    public PushTokenUpdatedEvent() {
        super(EventConstants.EventKeyPushTokenUpdated);
    }

    public String getToken() {
        return token;
    }

    public PushTokenUpdatedEvent(String token) {
        this();
        this.token = token;
    }

}
