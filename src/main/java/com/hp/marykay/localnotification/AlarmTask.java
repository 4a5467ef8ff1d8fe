/*
 * Schedules one alarm with the system AlarmManager that starts NotifyService with a title, message
 * and alarmId when it fires, and cancels such an alarm by id. Each alarm is keyed by an Intent
 * whose action and data URI both come from the alarmId. The static removeAlarm can therefore
 * rebuild an equal Intent and reach the same PendingIntent without any state from run.
 */
package com.hp.marykay.localnotification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;

public class AlarmTask implements Runnable {
    // The date selected for the alarm
    private final Calendar date;
    // The android system alarm manager
    private final AlarmManager am;

    private final Context context;
    private final String title;
    private final String message;
    private final String alarmId;

    private static final String TAG = "AlarmTask";

    public AlarmTask(Context context, Calendar date, String title, String message, String alarmId) {
        Log.i(TAG, "Alarm Task");
        this.context = context;
        this.am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        this.date = date;
        this.title = title;
        this.message = message;
        this.alarmId = alarmId;
        Log.i(TAG, "[debug] alarm at " + date.toString());
    }

    @Override
    public void run() {
        Log.i(TAG, "run");
        Intent intent = new Intent(this.context, NotifyService.class);
        // PendingIntent matching ignores extras but compares action and data. Putting the alarmId
        // in both gives each id its own PendingIntent even though the request code is always 0,
        // and FLAG_UPDATE_CURRENT replaces the extras when the same id is scheduled again.
        Uri uri = Uri.parse("custom://" + alarmId);
        intent.setData(uri);
        intent.setAction(alarmId);
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        intent.putExtra("alarmId", alarmId);
        intent.putExtra(NotifyService.INTENT_NOTIFY, true);
        PendingIntent pendingIntent = PendingIntent.getService(this.context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // API 23+ uses the exact call that also fires while the device is idle in Doze, 19 to 22
        // use the plain exact call, and older releases use RTC, which does not wake the device.
        if (Build.VERSION.SDK_INT >= 23) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, date.getTimeInMillis(), pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.RTC_WAKEUP, date.getTimeInMillis(), pendingIntent);
        } else {
            am.set(AlarmManager.RTC, date.getTimeInMillis(), pendingIntent);
        }
    }

    public static void removeAlarm(Context context, String alarmId) {
        Intent intent = new Intent(context, NotifyService.class);
        // Must build the same action, data and component as run so getService returns the
        // registered PendingIntent for cancel to match.
        Uri uri = Uri.parse("custom://" + alarmId);
        intent.setData(uri);
        intent.setAction(alarmId);
        PendingIntent pI = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pI);
        pI.cancel();
    }

}
