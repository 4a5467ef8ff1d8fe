/*
 * Static hub for the container runtime: initCAP stores the application context, prepares the
 * beacon manager and registers a connectivity receiver, and most later calls read that context.
 * Activities report lifecycle steps through onResume, onStop, onConfigurationChanged and destroy,
 * which set the current activity and broadcast foreground, background and rotation events. Global
 * sandboxes are kept in lists keyed by the current activity's hash code, newest first, and events
 * go out on background threads over a flat snapshot of all lists. Permission results reach
 * listeners grouped by request code, and dialog helpers run work on the main looper.
 */
package com.hp.eos.android.conf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.View;
import android.widget.Toast;

import androidx.collection.SimpleArrayMap;

import com.hp.eos.android.event.notification.BroadcastEvent;
import com.hp.eos.android.event.notification.HandleAppProcessesEvent;
import com.hp.eos.android.event.notification.WillRotateDirectionEvent;
import com.hp.eos.android.exception.InitializeException;
import com.hp.eos.android.receiver.NetWorkStateReceiver;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.service.LUA_BeaconService;
import com.hp.eos.android.service.ShakeService;
import com.hp.eos.android.utils.CLog;
import com.hp.eos.android.utils.StatusBarHeightAdapter;
import com.hp.eos.android.utils.ThreadPool;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;

public class CAPManager {
    /**
     * Built by setDefaultConfig; getDefaultConfig throws ConfigurationException while it is still
     * null.
     */
    public static SystemConfig DEFAULT_CONFIG;
    public static String TAG = "CAPManager";

    public static boolean isHiddenNav = false;
    /**
     * Registered once by initNetWorkListener and unregistered by destroy, which resets it to null
     * so a later init can register again.
     */
    static NetWorkStateReceiver netWorkStateReceiver;
    /**
     * Set only by initCAP; getResources, the string helpers and initNetWorkListener dereference it
     * without a null check, so they need initCAP first.
     */
    public static Context appContext;
    /**
     * All global sandboxes, grouped by the hash code of their activity.
     */
    public static HashMap<Integer, ArrayList<GlobalSandbox>> ALL_GLOBALSANDBOX = new HashMap<Integer, ArrayList<GlobalSandbox>>(1);
    /**
     * Permission listeners per request code; inside each SparseArray the keys run 0, 1, 2 in
     * registration order, so a key equals its index.
     */
    public static SimpleArrayMap<Integer, SparseArray<PermissionHelper.PermissionHelperListener>> PERMISS_LISTENERS = new SimpleArrayMap<Integer, SparseArray<PermissionHelper.PermissionHelperListener>>();
    public static StatusBarHeightAdapter statusBarHeightAdapter = new StatusBarHeightAdapter();
    /**
     * The current activity or root activity
     *
     */
    public static Activity currentActivity;

    /**
     * Assigned by initBeacon; didEnterRegion uses it without a null check.
     */
    private static BeaconManager mBeaconManager;
    protected static BackgroundPowerSaver mBackgroundPowerSaver;

    // 传感器
    private static ShakeService shakeService;

    public static boolean isSupportPaddingTopModel = true;

    /**
     * Must run before the other methods that read appContext; nothing in the shown body throws
     * InitializeException.
     */
    public static void initCAP(Context context) throws InitializeException {
        appContext = context;

        // Beacon setup only needs the context argument, not the stored field.
        initBeacon(context);

        // Registers on appContext, so the assignment above has to come first.
        initNetWorkListener();

    }

    public static void initBeacon(Context context) {
        mBeaconManager = BeaconManager.getInstanceForApplication(context);

        try {
            // The power saver and parser are added only when the device reports beacon support; an
            // exception from the check is printed and swallowed, leaving the manager without the
            // added parser.
            if (BeaconManager.getInstanceForApplication(context).checkAvailability()) {
                mBackgroundPowerSaver = new BackgroundPowerSaver(context);
                mBeaconManager.getBeaconParsers().add(new BeaconParser().
                        setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static BeaconManager getmBeaconManager() {
        return mBeaconManager;
    }

    public static void didEnterRegion(Region region) {
        try {
            Log.d(TAG, "entered region.  starting ranging" + region);
            // Only RemoteException is caught below, so any other exception from ranging or the
            // lookup propagates to the caller.
            mBeaconManager.startRangingBeaconsInRegion(region);
            // Once ranging starts, point the range notifier at the beacon service of each sandbox.
            for (Iterator iter = ALL_GLOBALSANDBOX.entrySet().iterator(); iter.hasNext(); ) {
                Map.Entry entry = (Map.Entry) iter.next();
                ArrayList<GlobalSandbox> values = (ArrayList<GlobalSandbox>) entry.getValue();
                for (GlobalSandbox globalSandbox : values) {
                    if (globalSandbox != null) {
                        // Each sandbox found replaces the single range notifier, so after the loop
                        // the notifier is the beacon service of the last sandbox visited, which
                        // depends on HashMap iteration order. The cast expects the "beacon"
                        // service to be a LUA_BeaconService.
                        mBeaconManager.setRangeNotifier((LUA_BeaconService) globalSandbox.getESRegistry().getService("beacon"));
                    }
                }
            }
        } catch (RemoteException e) {
            Log.e(TAG, "Cannot start ranging");
        }
    }

    /**
     * Get the context of current package. Main purpose is to found out the
     * android resource.
     */
    public static Context getContext() {
        return appContext;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * 设置当前Activity
     */
    public static void setCurrentActivity(Activity currentActivity) {
        // The long screen edge is measured from the new activity before it is stored;
        // getHasVirtualKey casts its argument to Activity, so the argument must be a non-null
        // Activity.
        CAPManager.mScreenHeight = CAPManager.getHasVirtualKey(currentActivity);
        CAPManager.currentActivity = currentActivity;
    }

    public static void setDefaultConfig(CAPContainerOption dft) {
        // Wraps the option in a new SystemConfig on each call, replacing any earlier config.
        DEFAULT_CONFIG = new SystemConfig(dft);
    }

    public static SystemConfig getDefaultConfig() throws ConfigurationException {
        if (DEFAULT_CONFIG == null) {
            throw new ConfigurationException("option config error");
        }
        return DEFAULT_CONFIG;
    }

    public static void addGlobalSandbox(GlobalSandbox globalSandbox) {
        // Requires currentActivity to be set; sandboxes belong to whichever activity is current
        // when they are added.
        ArrayList<GlobalSandbox> ALL_GLOBALSANDBOX_ARRAYLIST = ALL_GLOBALSANDBOX.get(currentActivity.hashCode());
        if (ALL_GLOBALSANDBOX_ARRAYLIST == null) {
            ALL_GLOBALSANDBOX_ARRAYLIST = new ArrayList<GlobalSandbox>();
            ALL_GLOBALSANDBOX.put(currentActivity.hashCode(), ALL_GLOBALSANDBOX_ARRAYLIST);
        }
        // Inserting at index 0 keeps the newest sandbox first, which is the one
        // getLastGlobalSandbox returns.
        ALL_GLOBALSANDBOX_ARRAYLIST.add(0, globalSandbox);
    }

    public static void removeGlobalSandbox(GlobalSandbox globalSandbox) {
        if (null == currentActivity) {
            return;
        }

        // Only the current activity's list is searched; release still runs when that list exists
        // but does not hold the sandbox.
        ArrayList<GlobalSandbox> ALL_GLOBALSANDBOX_ARRAYLIST = ALL_GLOBALSANDBOX.get(currentActivity.hashCode());
        if (ALL_GLOBALSANDBOX_ARRAYLIST != null) {
            ALL_GLOBALSANDBOX_ARRAYLIST.remove(globalSandbox);
            globalSandbox.release();
        }
    }

    /**
     * Returns the newest sandbox of the current activity, or null when there is no activity or its
     * list is missing or empty.
     */
    public static GlobalSandbox getLastGlobalSandbox() {
        if (null == currentActivity) {
            return null;
        }

        ArrayList<GlobalSandbox> ALL_GLOBALSANDBOX_ARRAYLIST = ALL_GLOBALSANDBOX.get(currentActivity.hashCode());
        if (ALL_GLOBALSANDBOX_ARRAYLIST != null && ALL_GLOBALSANDBOX_ARRAYLIST.size() > 0) {
            return ALL_GLOBALSANDBOX_ARRAYLIST.get(0);
        }
        return null;
    }

    /**
     * <p>更新相关事件</p>
     */
    public static void onResume(Activity cur) {
        // Must come first so the sandbox lookup below uses the list of cur rather than the
        // previous activity.
        CAPManager.setCurrentActivity(cur);

        // Restores the status bar mode of the newest sandbox when it has a device service.
        if (getLastGlobalSandbox() != null && getLastGlobalSandbox().deviceService != null) {
            getLastGlobalSandbox().deviceService.resumeStatusBarModel();
        }

        // 通知应用进入前台事件
        CAPManager.OnForegroundOrBackgroundEvent("OnForeground");

        // 开启监听
        if (shakeService == null || ShakeService.mShakeListener == null) {
            // A new ShakeService is made when none exists or its static listener is null, for
            // example after destroy stopped and cleared it.
            shakeService = new ShakeService(cur);
        }
    }

    public static void initNetWorkListener() {
        // The null check keeps the receiver from being registered twice.
        if (netWorkStateReceiver == null) {
            netWorkStateReceiver = new NetWorkStateReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            appContext.registerReceiver(netWorkStateReceiver, filter);
        }
    }

    /**
     * <p>应用进入后台时发送后台事件</p>
     */
    public static void onStop() {
        // A stopped activity does not by itself mean the app is in the background, so the process
        // importance is checked before the event is sent.
        if (!isAppOnForeground()) {// 通知应用进入后台事件
            CLog.d(TAG, "The app is on background...");
            CAPManager.OnForegroundOrBackgroundEvent("OnBackground");
        }
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A null or empty result array counts as denial; only the first entry decides, so for a
        // multi-permission request the later results are ignored.
        if (grantResults == null || grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) { // 拒绝执行任何动作
            SparseArray<PermissionHelper.PermissionHelperListener> listeners = PERMISS_LISTENERS.get(requestCode);
            if (listeners != null) {
                // Walks positions 0 to size-1 with get, which works because addPermissListener
                // uses consecutive keys from 0.
                for (int i = 0, count = listeners.size(); i < count; i++) {
                    listeners.get(i).getPermissionFail(requestCode);
                }
                // Listeners are one-shot: after notification the group is cleared and dropped, so
                // a later result for the same code reaches nobody.
                listeners.clear();
                PERMISS_LISTENERS.remove(requestCode);
            }
        } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) { // 执行用户操作
            SparseArray<PermissionHelper.PermissionHelperListener> listeners = PERMISS_LISTENERS.get(requestCode);
            if (listeners != null) {
                for (int i = 0, count = listeners.size(); i < count; i++) {
                    listeners.get(i).getPermissionSuccess(requestCode);
                }
                listeners.clear();
                PERMISS_LISTENERS.remove(requestCode);
            }
        }
    }

    /**
     * 添加请求权限的监听器
     */
    public static void addPermissListener(int requestCode, PermissionHelper.PermissionHelperListener listener) {
        SparseArray<PermissionHelper.PermissionHelperListener> listeners = PERMISS_LISTENERS.get(requestCode);
        if (listeners == null) {
            listeners = new SparseArray<>();
            PERMISS_LISTENERS.put(requestCode, listeners);
        }
        // The key is the current count, so for example a third listener for code 7 is stored under
        // key 2.
        listeners.put(listeners.size(), listener);
    }

    /**
     * <p>
     * 释放内存
     * </p>
     */
    public static void destroy() {
        // Unregistering needs the context used for registration; clearing the field lets
        // initNetWorkListener register a fresh receiver.
        if (netWorkStateReceiver != null && appContext != null) {
            appContext.unregisterReceiver(netWorkStateReceiver);
            netWorkStateReceiver = null;
        }

        // With at most one activity entry everything is torn down; with more, only the current
        // activity's sandboxes are destroyed and its entry removed. For example, with two
        // activities holding sandboxes, the other activity's list survives.
        if (ALL_GLOBALSANDBOX.size() <= 1) {
            for (Iterator iter = ALL_GLOBALSANDBOX.entrySet().iterator(); iter.hasNext(); ) {
                Map.Entry entry = (Map.Entry) iter.next();
                ArrayList<GlobalSandbox> values = (ArrayList<GlobalSandbox>) entry.getValue();
                for (GlobalSandbox globalSandbox : values) {
                    globalSandbox.destroy();
                }
                values.clear();
            }
            // This check runs before the clear below, so it is true only when the map was already
            // empty on entry; with one entry the shake service is kept.
            if (ALL_GLOBALSANDBOX.size() == 0) {
                // 释放传感器
                if (shakeService != null) {
                    shakeService.stop();
                    shakeService = null;
                }
            }
            ALL_GLOBALSANDBOX.clear();
            PERMISS_LISTENERS.clear();
            // currentActivity is cleared only in this full teardown branch, not in the
            // per-activity branch below.
            currentActivity = null;
        } else {
            if (null != CAPManager.getCurrentActivity()) {

                int currentCode = currentActivity.hashCode();
                ArrayList<GlobalSandbox> currentSandbox = ALL_GLOBALSANDBOX.get(currentCode);
                if (currentSandbox != null) {
                    for (GlobalSandbox globalSandbox : currentSandbox) {
                        if (globalSandbox != null) {
                            globalSandbox.destroy();
                        }
                    }
                    currentSandbox.clear();
                }
                // The entry is removed even when it had no list.
                ALL_GLOBALSANDBOX.remove(currentCode);

            }
        }

    }

    /**
     * <p>屏幕旋转监听</p>
     */
    public static void onConfigurationChanged(Configuration newConfig) {
        // Only landscape and portrait dispatch anything; landscape is reported as "left", and
        // other orientation values send no event.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) { // 横屏
            // Dispatch runs on a new thread over a copy of the sandboxes taken here on the
            // calling thread.
            final List<GlobalSandbox> sandboxes = snapshotGlobalSandboxes();
            new Thread(){
                public void run() {
                    WillRotateDirectionEvent event = new WillRotateDirectionEvent("left");
                    for (GlobalSandbox globalSandbox : sandboxes) {
                        if (globalSandbox != null) {
                            globalSandbox.dispatchEvent(event);
                        }
                    }
                }
            }.start();

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) { // 竖屏
            final List<GlobalSandbox> sandboxes = snapshotGlobalSandboxes();
            new Thread(){
                public void run() {
                    WillRotateDirectionEvent event = new WillRotateDirectionEvent("portrait");
                    for (GlobalSandbox globalSandbox : sandboxes) {
                        if (globalSandbox != null) {
                            globalSandbox.dispatchEvent(event);
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * Flattens every activity's list into a new list so dispatch threads iterate a copy rather
     * than ALL_GLOBALSANDBOX, which can change meanwhile; the sandboxes inside are shared, not
     * copied. Within each activity the newest sandbox comes first.
     */
    public static List<GlobalSandbox> snapshotGlobalSandboxes() {
        List<GlobalSandbox> snapshot = new ArrayList<GlobalSandbox>();
        for (ArrayList<GlobalSandbox> values : ALL_GLOBALSANDBOX.values()) {
            snapshot.addAll(values);
        }
        return snapshot;
    }

    public static void OnForegroundOrBackgroundEvent(String eventName) {
        // The name is passed through unchanged; this class sends "OnForeground" and
        // "OnBackground".
        HandleAppProcessesEvent event = new HandleAppProcessesEvent(eventName);
        sendEvent(event);
    }

    /**
     * <p>
     * 发送全局事件
     * </p>
     */
    public static void sendEvent(final BroadcastEvent event) {
        // 在后台线程分发事件
        final List<GlobalSandbox> sandboxes = snapshotGlobalSandboxes();
        // Sandboxes removed after the snapshot was taken still receive this event.
        ThreadPool.executeBack(new Runnable() {
            @Override
            public void run() {
                for (GlobalSandbox globalSandbox : sandboxes) {
                    if (globalSandbox != null) {
                        globalSandbox.dispatchEvent(event);
                    }
                }
            }
        });
    }

    /**
     * 判断App是否在前台运行
     *
     * @return true:应用在前台；false：应用在后台
     */
    public static boolean isAppOnForeground() {
        // Returns a list of application processes that are running on the
        // device

        if (appContext == null) {
            // Before initCAP there is no context, which counts as background.
            return false;
        }

        ActivityManager activityManager = (ActivityManager) appContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = appContext.getPackageName();

        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        // A null process list also counts as background.
        if (appProcesses == null)
            return false;

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // The name of the process that this object is associated with.
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }

        return false;
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void alert(final String title, final String message, final String cancel) {
        // The dialog is built when the Runnable runs, so a current activity must exist then, not
        // only when alert is called.
        CAPManager.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                android.app.AlertDialog.Builder builder = new AlertDialog.Builder(getCurrentActivity());
                // Not cancelable, so back presses and outside touches do not close it; the button
                // is the only way out.
                builder.setCancelable(false).create();
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setPositiveButton(cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                try {
                    // An exception from show is printed and swallowed.
                    builder.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Returns true when the runnable ran synchronously or was null, and false when it was posted
     * or dropped; off the main thread with no context set, the runnable is dropped without
     * running.
     */
    public static boolean runOnUiThread(final Runnable runnable) {
        if (null == runnable) {
            return true;
        }
        if (isMainThread()) {
            try {
                // Exceptions from the runnable are logged and swallowed, so the caller still gets
                // true.
                runnable.run();
            } catch (Exception e) {
                Log.e(TAG, "isMainThread runOnUiThread " + e.toString());
                e.printStackTrace();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                e.printStackTrace(new PrintStream(baos));
            }
            return true;

        } else {
            // The work is posted to the main looper once the context is set.
            if (CAPManager.getContext() != null) {
                // A new Handler on the main looper is made per call; the runnable runs later,
                // after this method has already returned false.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            runnable.run();
                        } catch (Exception e) {
                            Log.e(TAG, "rootActivity runOnUiThread " + e.toString());
                            e.printStackTrace();
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            e.printStackTrace(new PrintStream(baos));
                        }
                    }
                });
            }
            return false;
        }
    }

    public static void startActivity(Intent intent) {
        // Needs a current activity; with none set this throws NullPointerException.
        getCurrentActivity().startActivity(intent);
    }

    public static Resources getResources() {
        return appContext.getResources();
    }

    public static String getString(String name) {
        Resources resources = getResources();
        int id = resources.getIdentifier(name, "string",
                appContext.getPackageName());
        // getIdentifier returns 0 for an unknown name, which this overload turns into an empty
        // string instead of throwing.
        if (id == 0) {
            return "";
        }
        return appContext.getString(id);
    }

    public static void showToast(int id) {
        if (CAPManager.getCurrentActivity() != null) {
            Toast.makeText(CAPManager.getCurrentActivity(),
                    appContext.getString(id), Toast.LENGTH_LONG).show();
        }
    }

    public static void showDialog(final View.OnClickListener onClickListener, int id) {
        if (CAPManager.getCurrentActivity() == null) {
            return;
        }
        // Unlike alert, this builds and shows the dialog on the calling thread, which must be the
        // main thread.
        android.app.AlertDialog.Builder builder = new AlertDialog.Builder(CAPManager.getCurrentActivity());
        builder.setCancelable(false).create();
        builder.setTitle("Error");
        builder.setMessage(appContext.getString(id));
        // The button label comes from the runtime_error_alert_lable_sure string resource, or is
        // empty if that resource is missing.
        builder.setPositiveButton(getString("runtime_error_alert_lable_sure"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The listener gets a null View, so it must not use its argument, and a null
                // listener throws when the button is pressed.
                onClickListener.onClick(null);
            }
        });
        builder.show();
    }

    public static void showDialog(final View.OnClickListener onClickListener, String com) {
        if (CAPManager.getCurrentActivity() == null) {
            return;
        }
        android.app.AlertDialog.Builder builder = new AlertDialog.Builder(CAPManager.getCurrentActivity());
        builder.setCancelable(false).create();
        builder.setTitle("Error");
        builder.setMessage(com);
        builder.setPositiveButton(getString("runtime_error_alert_lable_sure"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onClickListener.onClick(null);
            }
        });
        builder.show();
    }

    public static String getString(String name, Object[] args) {
        Resources resources = getResources();
        int id = resources.getIdentifier(name, "string",
                appContext.getPackageName());
        // Unlike the one-argument getString, an unknown name gives id 0 here and getString throws
        // Resources.NotFoundException.
        return appContext.getString(id, args);
    }

    /**
     * 获取图片缓存大小: 应用可用内存的 2/3
     */
    public static int getBitmapCacheSize() {
        int memClass = ((ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        // Integer math runs left to right and truncates before scaling: memClass 96 gives 192,
        // then 64, then 67108864 bytes; memClass 100 gives 66 MB rather than 66.67 MB.
        final int cacheSize =  memClass * 2 / 3 * 1024 * 1024;
        return cacheSize;
    }

    // 屏幕真实高度
    public static int mScreenHeight; //real screen height

    public static int getScreenHeight() {
        return mScreenHeight;
    }

    // 获取屏幕真实尺寸的长边（包含虚拟按键）
    public static int getHasVirtualKey(Context cxt) {
        // navigationbar_height ends up holding the longer edge of the full display including
        // system bars, for example 2340 for a 1080 by 2340 screen in either orientation; it stays
        // 0 if the metrics call throws.
        int navigationbar_height = 0;
        Display display = ((Activity) cxt).getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        try {
            // Below API 17 the method is looked up by reflection, and any failure there is printed
            // and leaves the result at 0.
            if (Build.VERSION.SDK_INT >= 17) {
                display.getRealMetrics(displayMetrics);
            } else {
                Class.forName("android.view.Display").getMethod("getRealMetrics", DisplayMetrics.class).invoke(display, displayMetrics);
            }
            // On a square display the height branch is taken, which gives the same value.
            if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
                navigationbar_height = displayMetrics.widthPixels;//when screen orientation is landscape
            } else {
                navigationbar_height = displayMetrics.heightPixels;//when screen orientation is portrait
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return navigationbar_height;
    }

    public static boolean isIsHiddenNav() {
        return isHiddenNav;
    }

    public static void setIsHiddenNav(boolean isHiddenNav) {
        CAPManager.isHiddenNav = isHiddenNav;
    }
}
