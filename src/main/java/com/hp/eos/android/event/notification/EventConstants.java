/*
 * String keys shared by events and the actions bound to them. EventDispatcher looks actions up by
 * exact key, so a listener must use the same string the event carries.
 */
package com.hp.eos.android.event.notification;

public class EventConstants {
    public static final String EventKeyHandleOpenURLEvent = "HandleOpenURL";
    public static final String EventKeyAppOnForegroundEvent = "OnForeground";
    public static final String EventKeyAppOnBackgroundEvent = "OnBackground";
    public static final String EventKeyPushNotification = "PushNotification";
    public static final String EventKeyPushTokenUpdated = "PushTokenUpdated";
    public static final String EventKeyKeyboardRectWillChangedEvent = "EventKeyKeyBoardRectWillChange";
    public static final String EventKeyShake = "Shake";
    public static final String EventKeyKeyboardRectChangedEvent = "EventKeyKeyBoardRectChanged";
    public static final String EventKeyWillRotateDirection = "WillRotateDirection";
    public static final String EventNetWorkChange = "NETWORK_CHANGED";
}
