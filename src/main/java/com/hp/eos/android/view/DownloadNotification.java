/*
 * Shows, updates and removes one ongoing notification with a 0 to 100 progress bar. Its layout,
 * view id and icon are found by resource name at runtime. The resource id of the "app_name" string
 * serves as both notification id and request code, so notifyDownload and cancal address the same
 * entry. Tapping the notification opens the display activity.
 */
package com.hp.eos.android.view;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class DownloadNotification {

    private Context context;
    private Notification notification;
    private NotificationManager notificationManager;
    private Class<? extends Activity> display;

    public DownloadNotification(Context context, Class<? extends Activity> display) {
        this.context = context;
        this.display = display;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // getIdentifier returns 0 when no drawable named "icon" exists.
        notification = new Notification(context.getResources().getIdentifier("icon", "drawable", context.getPackageName()),
                "", System.currentTimeMillis());
    }

    public void notifyDownload(int progress) {
        // A fresh RemoteViews is built on each update, so only the latest progress is shown.
        notification.contentView = new RemoteViews(context.getPackageName(),
                context.getResources().getIdentifier("eos_notification_download_view", "layout", context.getPackageName()));
        notification.contentView.setProgressBar(context.getResources().getIdentifier("notification_download_view_progressbar", "id", context.getPackageName()), 100, progress, false);
        Intent i = new Intent(context, display);
        PendingIntent pendingintent = PendingIntent.getActivity(context, context.getResources().getIdentifier("app_name", "string", context.getPackageName()), i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notification.contentIntent = pendingintent;
        // An ongoing notification cannot be swiped away, so cancal() is what removes it.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        notificationManager.notify(context.getResources().getIdentifier("app_name", "string", context.getPackageName()), notification);
    }

    public void cancal() {
        notificationManager.cancel(context.getResources().getIdentifier("app_name", "string", context.getPackageName()));
    }
}
