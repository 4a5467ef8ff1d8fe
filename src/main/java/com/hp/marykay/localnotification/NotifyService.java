/*
 * Service started by a fired alarm that posts one notification for that alarm, then deletes the
 * alarm's saved record and stops itself. onStartCommand reads the extras AlarmTask put in the
 * Intent and posts only when the INTENT_NOTIFY flag is true. showNotification ensures the channel
 * exists on API 26+, builds a notification whose tap opens an activity with the alarmId, and posts
 * it under an id derived from the alarmId.
 */
package com.hp.marykay.localnotification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.hp.marykay.MaryKayActivity;
import com.hp.marykay.R;

import java.util.zip.CRC32;

public class NotifyService extends Service {

    private NotificationManager mNM;
    private static final int NOTIFICATION = 123;
    private static final String TAG = "NotifyService";

    // Binder for the clients
    private final IBinder mBinder = new ServiceBinder();

    public static final String INTENT_NOTIFY = "com.blundell.tut.service.INTENT_NOTIFY";

    /**
     * This is the object that is used to interact with the service. It returns
     * the concrete NotifyService object that the client can interact with.
     */
    public class ServiceBinder extends Binder {
        NotifyService getService() {
            return NotifyService.this;
        }
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate()");
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String titleName = intent.getStringExtra("title");
        String messageName = intent.getStringExtra("message");
        String alarmId = intent.getStringExtra("alarmId");

        Log.i("LocalService",
                "Received start id " + startId + ": " + intent + " title: " + titleName + " message: " + messageName);

        boolean isNotify = intent.getBooleanExtra(INTENT_NOTIFY, false);
        if (isNotify) {
            showNotification(titleName, messageName, alarmId);
        }

        // The system does not recreate this service after killing it unless further start Intents
        // are pending.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private void showNotification(String title, String message, String alarmId) {
        try {
            createChannel();

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            Intent notificationIntent = new Intent(this, MaryKayActivity.class);
            notificationIntent.putExtra("alarmId", alarmId);
            // The request code alarmId.hashCode() keeps one PendingIntent per alarm, since this
            // Intent differs between alarms only in extras; a null alarmId throws here and the
            // catch skips the notification.
            PendingIntent intent = PendingIntent.getActivity(this, alarmId.hashCode(),
                                        notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification notification;
            Notification.Builder builder;
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                builder = new Notification.Builder(this);
            }
            else {
                // This ID must match the channel registered in createChannel.
                builder = new Notification.Builder(this,"channelID");
            }
            builder = builder.setSmallIcon(R.drawable.icon)
                    .setContentTitle(title)
                    .setStyle(new Notification.BigTextStyle().bigText(message))
                    .setAutoCancel(true)
                    .setContentText(message);
            builder.setContentIntent(intent);
            notification = builder.build();
            // Assigning flags after build replaces whatever the builder set, so auto-cancel is
            // repeated here; FLAG_INSISTENT repeats the sound until the notification is cancelled
            // or the notification shade is opened.
            notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT | Notification.FLAG_SHOW_LIGHTS;
            CRC32 crcCheck = new CRC32();  //generates a unique ID for notification based on unique alarmId for this notification
            crcCheck.update(alarmId.getBytes());
            // CRC32 yields 0 to 2^32-1 and the int cast keeps the low 32 bits, so the id may be
            // negative; the same alarmId always gives the same id, so a repeat replaces the
            // earlier notification.
            notificationManager.notify((int)crcCheck.getValue(), notification);
            // Dropping the saved record keeps restartAlarms from scheduling this alarm again.
            ScheduleService.removeAlarmData(this, alarmId);
        } catch(Exception e) {}
        // Runs whether or not the try block completed, so the service ends after each start.
        stopSelf();
    }

    /**
     * Registering an existing channel ID again creates no duplicate, so calling this before each
     * notification leaves a single channel.
     */
    public void createChannel() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence name="name";
        String description="Description";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel mChannel = new NotificationChannel("channelID",name,importance);
        mChannel.setDescription(description);
        notificationManager.createNotificationChannel(mChannel);
    }
}
