/*
 * Broadcast event under the PushNotification key; Lua's "body" key returns the user-info string it
 * was built with.
 */
package com.hp.eos.android.event.notification;

public class PushNotificationEvent extends BroadcastEvent {
    private String userInfo = "";

    public PushNotificationEvent(String userInfo) {
        super(EventConstants.EventKeyPushNotification);
        this.userInfo = userInfo;
    }

    public Object getBody() {
        return userInfo;
    }
}
