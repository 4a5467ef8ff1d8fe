/*
 * Broadcast event under the HandleOpenURL key holding a URL; the no-argument constructor leaves
 * the URL null.
 */
package com.hp.eos.android.event.notification;

public class HandleOpenURLEvent extends BroadcastEvent {

    private String url;

    public HandleOpenURLEvent() {
        super(EventConstants.EventKeyHandleOpenURLEvent);
    }

    public String getUrl() {
        return url;
    }

    public HandleOpenURLEvent(String url) {
        this();
        this.url = url;
    }

}
