/*
 * Turns each incoming Firebase Cloud Messaging message that carries a data payload into one system
 * notification. onMessageReceived copies the data payload into a Bundle and takes the body and
 * title from it. A notification payload, when present, overrides the body, title and colour.
 * sendNotification ensures the channel exists, builds a tap intent that carries the data under
 * lowercased keys, and posts with a fixed ID.
 */
package com.hp.marykay.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.hp.marykay.MaryKayActivity;
import com.hp.marykay.R;

import java.util.Map;

public class MyFcmMessageService extends FirebaseMessagingService {

    /**
     * A single fixed ID means each new notification replaces one from this service that is still
     * showing.
     */
    static final public int NOTIFICATION_ID = 1;
    static String TAG = "MyFcmMessageService";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.d(TAG, "From: " + message.getFrom());

        Bundle data = null;
        String bodyText = "";
        String title = "";

        // Check if message contains a data payload.
        if (message.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + message.getData());

            data = new Bundle();
            for (Map.Entry<String, String> entry : message.getData().entrySet()) {
                data.putString(entry.getKey(), entry.getValue());
            }

            // The body prefers the "message" key, then "body", then an empty string; the title
            // defaults to empty.
            bodyText = message.getData().get("message");
            if (bodyText == null)
                bodyText = message.getData().get("body");
            if (bodyText == null)
                bodyText = "";
            title = message.getData().get("title");
            if (title == null) {
                title = "";
            }
        }

        String colorCode = null;

        // Check if message contains a notification payload.
        if (message.getNotification() != null) {
            // Notification payload values take priority over data values here, and may be null.
            Log.d(TAG, "Message Notification Body: " + message.getNotification().getBody());
            bodyText = message.getNotification().getBody();
            title = message.getNotification().getTitle();
            colorCode = message.getNotification().getColor();
        }


        // A message with only a notification payload posts nothing from this method.
        if (data != null) {
            sendNotification(bodyText, title, colorCode, data);
        }
    }

    private void sendNotification( String bodyText, String title, String colorCode, Bundle data) {

        Log.i("push", "sendNotification");

        createChannel();

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(this, MaryKayActivity.class);

        Bundle bundle = new Bundle();
        for (String key : data.keySet()) {
            // Keys are lowercased, so "Title" arrives as "title"; when two keys lowercase to the
            // same string, the one iterated later wins.
            bundle.putString(key.toLowerCase(), data.getString(key));
        }

        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        Log.i("push", "put extras");

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
        // extras, so a tap delivers the newest message's data.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder notificationBuilder = null;

        // Before API 26 the builder takes no channel; from 26 on, it uses "channelID", which
        // createChannel has just registered.
        if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
            notificationBuilder = new Notification.Builder(this);
        }else{
            notificationBuilder = new Notification.Builder(this,"channelID");
        }

        // This default is kept when no colour code is sent or Color.parseColor rejects it; the
        // parse failure is ignored.
        int color = 0xffDD6F95;
        if (colorCode != null) {
            try {
                color = Color.parseColor(colorCode);
            } catch (Throwable t) {

            }
        }

        notificationBuilder.setSmallIcon(R.drawable.icon_notification)
                .setContentTitle(title)
                .setStyle(new Notification.BigTextStyle().bigText(bodyText))
                .setColor(color)
                .setAutoCancel(true)
                .setContentText(bodyText);

        notificationBuilder.setContentIntent(pendingIntent);

        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    public void createChannel() {
        if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O){// channels exist from Android 8.0
            return;
        }
        // Running this before every notification is harmless: creating a channel whose ID already
        // exists keeps it, and only its name and description are updated.
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        String channelId  = "channelID";
        String channelName = "name";
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);

        notificationChannel.setDescription("Description");
        notificationManager.createNotificationChannel(notificationChannel);
    }
}
