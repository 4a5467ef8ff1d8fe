package com.hp.marykay.localnotification;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;
import com.hp.eos.android.service.IService;
import com.hp.eos.luajava.LuaFunction;

import java.util.Calendar;

/**
 * All state is static and singleton() is true, so every instance shares one binding and one
 * callback.
 */
public class ScheduleClient extends AbstractLuaTableCompatible implements IService {

    private static ScheduleService mBoundService;
    private static Context mContext;
    private static boolean mIsBound;
    private static final String TAG = "ScheduleClient";

    static LuaFunction callback;

    public static void setContext(Context context) {
        mContext = context;
    }

    public ScheduleClient(Context context) {
        ScheduleClient.mContext = context;
        doBindService();
    }

    /**
     * Binding is asynchronous: mIsBound turns true only in onServiceConnected, so the launcher
     * binds at start, before a page sets an alarm. mContext must already be set.
     */
    public static void doBindService() {
        Log.i(TAG, "bind service " + mContext + "wuth connection: " + mConnection);
        if(!mIsBound){
            mContext.bindService(new Intent(mContext, ScheduleService.class), mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private static ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service. Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            ScheduleClient.mBoundService = ((ScheduleService.ServiceBinder)service).getService();
            // Marked bound only here, not in doBindService, so a second doBindService before the
            // connection completes binds again.
            ScheduleClient.mIsBound = true;
            Log.i(TAG, "connected " + ScheduleClient.mBoundService);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            // Because it is running in our same process, we should never
            // see this happen.
            Log.i(TAG, "disconnected " + ScheduleClient.mBoundService);
            ScheduleClient.mBoundService = null;
            mIsBound = false;
        }
    };

    public void setAlarmForNotification(Calendar c, String title, String message, String alarmId) {
        Log.i(TAG, "[debug] alarm " + alarmId + " set to " + c.toString());
        // mBoundService is set only while bound, so this check comes before any use of it.
        if (ScheduleClient.mIsBound) {
            ScheduleClient.mBoundService.setAlarm(c, title, message, alarmId);
        } else {
            Log.e(TAG, "can't create notification");
        }
    }

    /**
     * tim is an absolute epoch time in milliseconds, not a delay.
     */
    public void setAlarmForNotification(long tim, String title, String message, String alarmId) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(tim);
        setAlarmForNotification(c, title, message, alarmId);
    }

    public void removeAlarmForNotification(String alarmId) {
        // As in setAlarmForNotification, a call made before the connection completes is logged
        // and ignored.
        if (ScheduleClient.mIsBound) {
            ScheduleClient.mBoundService.removeAlarm(alarmId);
        } else {
            Log.e(TAG, "can't remove notification");
        }
    }

    public void doUnbindService() {
        // onServiceDisconnected is not called after unbindService, so the state is cleared here.
        if (mIsBound) {
            // Detach our existing connection.
            mContext.unbindService(mConnection);
            mIsBound = false;
            mBoundService = null;
        }
    }

    public void addnotification(String title, String message, String delay) {
        try {
            // delay is parsed in base 10 and treated as seconds from now; e.g. "60" fires in
            // 60000 ms. Parse errors are logged and the call is ignored. The
            // title argument becomes the alarmId, and the shown title is always "MKIntouch".
            long delayMS = Long.parseLong(delay, 10)*1000;
            setAlarmForNotification(System.currentTimeMillis() + delayMS, "MKIntouch", message, title);
        } catch (Exception e) {
                Log.e(TAG, "wrong number " + e);
        }
    }

    public void removenotification(String title) {
        removeAlarmForNotification(title);
    }

    public void removenotificationall() {
        // Guarded by mIsBound like the other calls.
        if (mIsBound) {
            mBoundService.removeAlarm();
        } else {
            Log.e(TAG, "can't remove notifications");
        }
    }


    @Override
    public boolean singleton() {
        return true;
    }

    public void storePushCallback(LuaFunction callback) {
        ScheduleClient.callback = callback;
        Log.i(TAG, "set callback");
    }

    /**
     * Runs the Lua function stored by storePushCallback, which stays in place until replaced.
     */
    public static void callPushCallback() {
        if (callback != null) {
            callback.executeWithoutReturnValue();
        } else {
            Log.e(TAG, "!! no callback function !!");
        }
    }
}
