/*
 * Bound service through which alarms are set and removed, pairing each AlarmTask call with a
 * record in a private SharedPreferences file named after the package plus ".alarm_notifications".
 * The file holds the id set "alarm.ids" and, per id, the keys alarm.<id>.date, .title and
 * .message. The static helpers let NotifyService drop a record after showing it and let
 * restartAlarms re-register every stored alarm from its record.
 */
package com.hp.marykay.localnotification;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.Calendar;
import java.util.Set;
import java.util.TreeSet;

public class ScheduleService extends Service {
    private static final String TAG = "ScheduleService";

    // Binder for the clients
    private final IBinder mBinder = new ServiceBinder();
    /**
     * This is the object that is used to interact with the service. It returns
     * the concrete ScheduleService object that the client can interact with.
     */
    public class ServiceBinder extends Binder {
        /**
         * Returns this same instance; ScheduleClient casts the IBinder to ServiceBinder, which
         * works only for a caller in the same process.
         */
        ScheduleService getService() {
            return ScheduleService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Received start id " + startId + ": " + intent);
        // After the process is killed the system recreates the service and calls this again,
        // possibly with a null Intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        Log.i(TAG, "Bind");
        return mBinder;
    }

    public void setAlarm(Calendar c, String title, String message, String alarmId) {
        // run is called directly on the caller's thread, so the alarm is registered before its
        // record is saved; reusing an alarmId replaces both the PendingIntent extras and the
        // stored keys.
        new AlarmTask(this, c, title, message, alarmId).run();
        saveAlarmData(this, c, title, message, alarmId);
    }

    public void removeAlarm(String alarmId) {
        // Cancel the notification that is how we kill it from here
        AlarmTask.removeAlarm(this, alarmId);
        removeAlarmData(this, alarmId);
    }

    public void removeAlarm() {
        removeAlarm(this);
    }

    public static void saveAlarmData(Context context, Calendar c, String title, String message, String alarmId) {
        SharedPreferences settings = context.getSharedPreferences(context.getPackageName() + ".alarm_notifications", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Copy: the set returned by getStringSet must not be modified
        Set<String> ids = new TreeSet<String>(settings.getStringSet("alarm.ids", new TreeSet<String>()));
        ids.add(alarmId);
        Log.i(TAG, "added " + alarmId);
        Log.i(TAG, "" + ids);
        editor.putStringSet("alarm.ids", ids);
        // Example: alarmId "a1" stores its epoch-millisecond time under "alarm.a1.date"; adding an
        // id already in the set leaves the set unchanged.
        editor.putLong("alarm." + alarmId + ".date", c.getTimeInMillis());
        editor.putString("alarm." + alarmId + ".title", title);
        editor.putString("alarm." + alarmId + ".message", message);
        // commit writes synchronously, so the record is on disk when setAlarm returns.
        editor.commit();
    }

    public static void removeAlarmData(Context context, String alarmId) {
        SharedPreferences settings = context.getSharedPreferences(context.getPackageName() + ".alarm_notifications", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Copy: the set returned by getStringSet must not be modified
        Set<String> ids = new TreeSet<String>(settings.getStringSet("alarm.ids", new TreeSet<String>()));
        // Removing an id that is not stored changes nothing, and removing absent keys is a no-op.
        ids.remove(alarmId);
        Log.i(TAG, "[debug] removed " + alarmId);
        Log.i(TAG, "[debug] " + ids);
        editor.putStringSet("alarm.ids", ids);
        editor.remove("alarm." + alarmId + ".date");
        editor.remove("alarm." + alarmId + ".title");
        editor.remove("alarm." + alarmId + ".message");
        editor.commit();
    }

    public static void restartAlarms(Context context) {
        SharedPreferences settings = context.getSharedPreferences(context.getPackageName() + ".alarm_notifications", Context.MODE_PRIVATE);
        Set<String> ids = settings.getStringSet("alarm.ids", new TreeSet<String>());
        for (String alarmId: ids) {
            // A missing date reads as 0, which is always in the past.
            Long tim = settings.getLong("alarm." + alarmId + ".date", 0);
            String title = settings.getString("alarm." + alarmId + ".title", null);
            String message = settings.getString("alarm." + alarmId + ".message", null);
            Calendar c = Calendar.getInstance();
            // Past times move to 2000 ms from now so overdue alarms still fire; e.g. a date of
            // now-5000 becomes now+2000, while a future date is kept. A missing title or message
            // stays null.
            if (tim > System.currentTimeMillis() ) {
                c.setTimeInMillis(tim);
            } else {
                c.setTimeInMillis(System.currentTimeMillis()+2000);
            }
            Log.i(TAG, "restarting alarm" + ids + " " + c.toString());
            // Only re-registers with AlarmManager; the stored records are left as they were.
            new AlarmTask(context, c, title, message, alarmId).run();
        }
        Log.i(TAG, "[debug] restartied " + ids);
    }

    public static void removeAlarm(Context context) {
        SharedPreferences settings = context.getSharedPreferences(context.getPackageName() + ".alarm_notifications", Context.MODE_PRIVATE);
        Set<String> ids = settings.getStringSet("alarm.ids", new TreeSet<String>());
        for (String alarmId: ids) {
            // Cancel the notification that is how we kill it from here
            AlarmTask.removeAlarm(context, alarmId);
            // Each id is cancelled and then its keys dropped, so afterwards the stored id set is
            // empty.
            removeAlarmData(context, alarmId);
        }
        Log.i(TAG, "[debug] removing " + ids);
    }
}
