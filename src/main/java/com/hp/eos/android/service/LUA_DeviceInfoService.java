/*
 * Gives Lua scripts device facts and device actions: network state, clipboard, sound, vibration,
 * torch, status bar, fingerprint prompts, fonts, orientation and launching calls, messages, URLs
 * and apps. toLuaTable builds a one-off table of device values using the LuaState stored by
 * setCurrentState. It also stores the global sandbox that the status bar methods and
 * checkPermission read later, so it must run before them. The constructor sets up the clipboard
 * manager and user agent on the UI thread, so both fill in some time after construction. Loaded
 * fonts sit in a static map shared by every instance.
 */
package com.hp.eos.android.service;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.webkit.WebView;

import com.pelroria.finger.FingerFragment;
import com.pelroria.finger.FingerprintIdentify;
import com.pelroria.finger.base.BaseFingerprint;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.conf.PermissionHelper;
import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.utils.ColorUtils;
import com.hp.eos.android.utils.JSONUtil;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.utils.SysInfo;
import com.hp.eos.luajava.LuaFunction;
import com.hp.eos.luajava.LuaState;
import com.hp.eos.luajava.LuaTable;
import com.hp.eos.luajava.LuaTableCompatible;
import com.hp.eos.luajava.LuaTableCompatibleState;
import com.hp.eos.luajava.PackedArray;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Per-instance state (Lua state, global sandbox, media player, torch camera, clipboard manager,
 * user agent) sits beside static values shared by all instances: batteryLevel and TYPE_FACES.
 */
public class LUA_DeviceInfoService extends AbstractLuaTableCompatible implements IService, LuaTableCompatible ,LuaTableCompatibleState {
    /**
     * PORTRAIT and LANDSCAPE are put into the device table and match the two values
     * setScreenOrientation accepts, 0 and 1.
     */
    public final static int PORTRAIT = 0;
    public final static int LANDSCAPE = 1;
    /**
     * _LUA_getNetworkStatus returns these same three strings as literals.
     */
    public static final String WIFI = "wifi";
    public static final String WWAN = "wwan";
    public static final String NONE = "none";
    /**
     * Returned unchanged by _LUA_getBatteryLevel; nothing in this class assigns it, so it stays
     * empty until some other code sets it.
     */
    public static String batteryLevel = "";
    /**
     * Records the torch mode last asked for through _LUA_setFlashlight, not what the hardware
     * reports.
     */
    public boolean flashlight = false;
    public static final String UNKNOW = "unknow";

    /**
     * Fonts keyed by the name given to loadFont; a later load under the same name replaces the
     * earlier entry.
     */
    public static HashMap<String, Typeface> TYPE_FACES = new HashMap<String, Typeface>();
    /**
     * Set by setCurrentState and used to find the sandbox in toLuaTable, getTopPageSandbox and
     * loadFont, so those need a state set first.
     */
    private LuaState L;
    /**
     * Assigned only in toLuaTable; the status bar methods and checkPermission dereference it, so
     * they depend on that call having happened.
     */
    GlobalSandbox globalSandbox;
    /**
     * Player for the current sound; playSoundFile replaces it on each call, and its completion and
     * error listeners release it and set it back to null.
     */
    MediaPlayer mp;
    public LUA_DeviceInfoService() {
        // Posted to the UI thread because a WebView must be created there. Until the runnable
        // runs, clipManager is null and ua is empty: clipboard calls then do nothing, and
        // toLuaTable falls back to the http.agent property.
        CAPManager.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The test is strictly greater than 11, so API level 11 itself gets the older
                // android.text clipboard type.
                if (Build.VERSION.SDK_INT > 11) {
                    clipManager = (android.content.ClipboardManager) CAPManager.getContext().getSystemService(CAPManager.getContext().CLIPBOARD_SERVICE);
                } else {
                    clipManager = (android.text.ClipboardManager) CAPManager.getContext().getSystemService(CAPManager.getContext().CLIPBOARD_SERVICE);
                }
                //获取UA
                ua = ((WebView) (new WebView(CAPManager.getContext()))).getSettings().getUserAgentString();
            }
        });
    }

    /**
     * Returns the active network's type name, such as "WIFI" or "MOBILE", or an empty string when
     * no network is active.
     */
    public String getNetworkType() {
        ConnectivityManager manager = (ConnectivityManager) CAPManager.getContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkinfo = manager.getActiveNetworkInfo();

        String typeName = "";
        if (networkinfo != null) {
            typeName = networkinfo.getTypeName();
        }

        return typeName;
    }

    /**
     * Declared as Object because it holds one of two unrelated ClipboardManager classes, chosen by
     * API level in the constructor.
     */
    Object clipManager;

    /**
     * Returns null when the manager is not ready yet, when the clipboard is empty or holds an
     * empty string, or on any exception; otherwise it returns the text.
     */
    public String getPasteboardText() {
        try {
            if (clipManager instanceof android.content.ClipboardManager) {
                android.content.ClipboardManager textClip = (android.content.ClipboardManager) clipManager;
                CharSequence clip = textClip.getText();
                String result = null;
                if (clip != null && !"".equals(clip.toString())) {
                    result = clip.toString();
                }
                return result;
            } else if (clipManager instanceof android.text.ClipboardManager) {
                android.text.ClipboardManager textClip = (android.text.ClipboardManager) clipManager;
                CharSequence clip = textClip.getText();
                String result = null;
                if (clip != null && !"".equals(clip.toString())) {
                    result = clip.toString();
                }
                return result;
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * The write is posted to the UI thread and does nothing if clipManager has not been set yet.
     */
    public void setPasteboardText(final String text) {
        CAPManager.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (clipManager instanceof android.content.ClipboardManager) {
                    android.content.ClipboardManager textClip = (android.content.ClipboardManager) clipManager;
                    textClip.setText(text);
                } else if (clipManager instanceof android.text.ClipboardManager) {
                    android.text.ClipboardManager textClip = (android.text.ClipboardManager) clipManager;
                    textClip.setText(text);
                }
            }
        });
    }

    @Override
    public LuaTable toLuaTable() {
        LuaTable deviceMap = new LuaTable();
        // Side effect: this caches the global sandbox in the field that later status bar and
        // permission calls rely on.
        globalSandbox = OSUtils.getSandbox(L).getGlobalSandbox();
        ESize appSize = globalSandbox.deviceService.getAppWindowSize();
        Context context = CAPManager.getContext();
        // Only the package lookup is guarded. If it fails, framework.name and framework.version
        // are missing while networkType has already been stored.
        try {
            // 获取网络状态
            deviceMap.map.put("networkType", getNetworkType());
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            deviceMap.map.put("framework.name", packageInfo.packageName);
            deviceMap.map.put("framework.version", packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        // locale is the system language code, such as "en". language comes from the sandbox's
        // preferred language and can differ from it.
        Locale locale = configuration.locale;
        deviceMap.map.put("locale", locale.getLanguage());
        deviceMap.map.put("language", globalSandbox.preferredLanguage());
        deviceMap.map.put("macaddress", getLocalMacAddress(context));
        // identifier and uuid hold the same SysInfo device value.
        deviceMap.map.put("identifier", getMyUUID(context));
        deviceMap.map.put("os.name", "ANDROID");
        deviceMap.map.put("os.version", Build.VERSION.RELEASE);
        deviceMap.map.put("retina", "false");
        deviceMap.map.put("uuid", getMyUUID(context));
        deviceMap.map.put("type", "Mobile");
        deviceMap.map.put("model", Build.MODEL);
        deviceMap.map.put("modelId", Build.MODEL);
        deviceMap.map.put("manufacturer", Build.MANUFACTURER);
        // The resolution keys use the app window size, while realHeight below is the full display
        // height taken from getScreentHeight.
        deviceMap.map.put("resolutionHeight", appSize.height);
        deviceMap.map.put("resolutionWidth", appSize.width);
        // Covers the case where the constructor's UI-thread runnable has not set ua yet.
        if (TextUtils.isEmpty(this.ua))
            ua = System.getProperty("http.agent");
        deviceMap.map.put("userAgent", ua + " " + globalSandbox.getConfig().getHttpUserAgent());
        deviceMap.map.put("realHeight", this.getScreentHeight());
        deviceMap.map.put("LANDSCAPE", LANDSCAPE);
        deviceMap.map.put("PORTRAIT", PORTRAIT);
        deviceMap.map.put("name", Build.MODEL);
        deviceMap.map.put("bundleidentifier", context.getPackageName());
        deviceMap.map.put("StatusBarStyleDefault", "style.default");
        deviceMap.map.put("StatusBarStyleLightContent", "style.lightcontent");
        // Status bar style is reported as supported from API 23, and background colour from API
        // 21.
        boolean statusBarStyleSupport = Build.VERSION.SDK_INT >= 23 ? true : false;
        deviceMap.map.put("statusBarStyleSupport", statusBarStyleSupport);
        boolean statusBarBackgroundAvailable = Build.VERSION.SDK_INT >= 21 ? true : false;
        deviceMap.map.put("statusBarBackgroundAvailable", statusBarBackgroundAvailable);
        // These fingerprint error codes are exported so scripts can compare them with the error
        // code that auth passes to its callback.
        deviceMap.map.put("Auth_SystemCancel", FingerprintIdentify.Auth_SystemCancel);
        deviceMap.map.put("Auth_TouchIDLockout", FingerprintIdentify.Auth_TouchIDLockout);
        deviceMap.map.put("Auth_AppCancel", FingerprintIdentify.Auth_AppCancel);
        deviceMap.map.put("Auth_UserCancel", FingerprintIdentify.Auth_UserCancel);
        deviceMap.map.put("Auth_AuthenticationFailed", FingerprintIdentify.Auth_AuthenticationFailed);
        deviceMap.map.put("Auth_PasscodeNotSet", FingerprintIdentify.Auth_PasscodeNotSet);
        deviceMap.map.put("Auth_TouchIDNotEnrolled", FingerprintIdentify.Auth_TouchIDNotEnrolled);
        deviceMap.map.put("Auth_InvalidContext", FingerprintIdentify.Auth_InvalidContext);
        deviceMap.map.put("Auth_NotInteractive", FingerprintIdentify.Auth_NotInteractive);
        deviceMap.map.put("Auth_TouchIDNotAvailable", FingerprintIdentify.Auth_TouchIDNotAvailable);
        deviceMap.map.put("Auth_UserFallback", FingerprintIdentify.Auth_UserFallback);
        return deviceMap;
    }

    @Override
    public boolean singleton() {
        return true;
    }

    @Override
    public void setCurrentState(LuaState L) {
        this.L = L;
    }

    /**
     * Starts from DisplayMetrics.heightPixels, then asks for the full physical height by
     * reflection: getRawHeight on API 14 to 16, getRealSize on 17 and above. If reflection fails,
     * the metrics height is kept. It needs a current activity.
     */
    public int getScreentHeight() {
        int height = 0;
        Display display = CAPManager.getCurrentActivity().getWindowManager()
                .getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        height = dm.heightPixels;
        if (Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT < 17)
            try {
                height = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
            } catch (Exception e) {
            }
        else if (Build.VERSION.SDK_INT >= 17)
            try {
                Point realSize = new Point();
                Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
                height = realSize.y;
            } catch (Exception e) {
            }
        return height;
    }

    /**
     * Only one sound plays at a time: any earlier player is stopped and released before a new one
     * is prepared. Playback starts in the prepared callback.
     */
    public void playSoundFile(String path) {
        try {
            if (mp != null) {
                if (mp.isPlaying()) {
                    mp.stop();
                }
                // Reset and release free the native player, and clearing the field keeps later
                // calls and listeners from touching a released object.
                mp.reset();
                mp.release();
                mp = null;
            }
            mp = new MediaPlayer();
            // When playback ends, the player frees itself and clears the field, so the next call
            // starts from a null player.
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer player) {
                    if (mp != null) {
                        if (mp.isPlaying()) {
                            mp.stop();
                        }
                        mp.reset();
                        mp.release();
                        mp = null;
                    }
                }
            });
            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    mp.start();
                }
            });
            // Returning false means MediaPlayer also calls the completion listener, which finds mp
            // already null and does nothing.
            mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer player, int what, int extra) {
                    if (mp != null) {
                        if (mp.isPlaying()) {
                            mp.stop();
                        }
                        mp.reset();
                        mp.release();
                        mp = null;
                    }
                    return false;
                }
            });
            // The path goes straight to setDataSource without being resolved through the sandbox,
            // unlike the path given to loadFont.
            mp.setDataSource(path);
            mp.prepare();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public void vibrate() {
        Vibrator vibrator = (Vibrator) CAPManager.getCurrentActivity()
                .getSystemService(CAPManager.getContext().VIBRATOR_SERVICE);
        // Vibrates once for 100 milliseconds.
        vibrator.vibrate(100);
    }

    /**
     * True only when the Wi-Fi NetworkInfo reports connected; a missing connectivity manager or
     * Wi-Fi info gives false.
     */
    public boolean _LUA_getWlan() {
        ConnectivityManager connectMgr = (ConnectivityManager) CAPManager.getCurrentActivity()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectMgr == null) {
            return false;
        }
        NetworkInfo mWifi = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (mWifi == null) {
            return false;
        }
        return mWifi.isConnected();
    }

    public String _LUA_getBatteryLevel() {
        return batteryLevel;
    }

    /**
     * Held open only while the torch is on; it is null whenever the torch is off.
     */
    private Camera flashCamera;

    /**
     * Opens the camera when none is held and releases it once the light is off; the flag records
     * the mode that was asked for, not what the hardware reports.
     */
    public void _LUA_setFlashlight(boolean flashlight) {
        this.flashlight = flashlight;
        if (flashCamera == null) {
            flashCamera = Camera.open();
        }
        Camera camera = flashCamera;
        Camera.Parameters parameters = camera.getParameters();
        if (this.flashlight) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        } else {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        }
        camera.setParameters(parameters);
        // The camera is released as soon as the torch turns off, so the next "on" request opens it
        // again.
        if (!this.flashlight) {
            camera.release();
            flashCamera = null;
        }
    }

    public boolean _LUA_getFlashlight() {
        return this.flashlight;
    }

    /**
     * The change is posted to the UI thread because it alters window views, and it reads
     * globalSandbox when it runs.
     */
    public void _LUA_setStatusBarHidden(final boolean isStatusBarHidden) {
        CAPManager.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                globalSandbox.deviceService.setStatusbarHidden(isStatusBarHidden);
            }
        });
    }

    public void _LUA_setNavigationBarHidden(final boolean isStatusBarHidden) {
        CAPManager.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                globalSandbox.deviceService.setNavigationBarHidden(isStatusBarHidden);
            }
        });
    }

    public void _LUA_setStatusBarStyle(final String style) {
        CAPManager.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                globalSandbox.deviceService.setStatusBarStyle(style);
            }
        });

    }

    /**
     * Unlike the setters, this reads the style directly on the calling thread.
     */
    public String _LUA_getStatusBarStyle() {
        return globalSandbox.deviceService.getStatusBarStyle();

    }

    /**
     * Returns 0 when the app has no action bar. If the top page sets statusBarEnable to anything
     * other than "true", or the status bar is hidden, it returns 0 when
     * CAPManager.isSupportPaddingTopModel is set and null otherwise. Otherwise it returns the
     * device status bar height converted through the page's scale.
     */
    public Object _LUA_getStatusBarHeight() {
        PageSandbox topPageSandbox = this.getTopPageSandbox();
        if (!globalSandbox.hasActionBar()) {
            return 0;
        }
        if (topPageSandbox.get("statusBarEnable") != null) {
            // Boolean.valueOf on the string treats only "true", in any case, as true; "false", "0"
            // or "no" all count as disabled.
            if (!Boolean.valueOf(topPageSandbox.get("statusBarEnable").toString())) {
                if (CAPManager.isSupportPaddingTopModel) {
                    return 0;
                } else {
                    return null;
                }
            }
        }
        if (!globalSandbox.deviceService.getStatusbarHidden()) {
            return topPageSandbox.getAppSandbox().scale.getRefLength(DeviceServiceImpl.getstatusBarHeight());
        } else if (CAPManager.isSupportPaddingTopModel) {
            return 0;
        } else {
            return null;
        }
    }

    /**
     * The last sandbox in the list is the top page; an empty or null list gives null.
     */
    public PageSandbox getTopPageSandbox() {

        PageSandbox topPageSandbox = null;
        List<PageSandbox> pageSandboxs = OSUtils.getSandbox(L).getPageSandboxs();
        if (pageSandboxs != null && pageSandboxs.size() >= 1) {
            topPageSandbox = pageSandboxs.get(pageSandboxs.size() - 1);
        }
        return topPageSandbox;
    }

    public boolean _LUA_getStatusBarHidden() {
        return globalSandbox.deviceService.getStatusbarHidden();
    }

    public void _LUA_setStatusBarBackgroundColor(final Object color) {
        CAPManager.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Alpha is fixed at 1.0, and black is used when the object cannot be read as a
                // colour.
                globalSandbox.deviceService.setStatusBarBackgroundColor(ColorUtils.getColorFromObject(color, 1.0f, Color.BLACK));
            }
        });
    }

    private String getMyUUID(Context context) {
        return SysInfo.getDeviceUUID(context);
    }

    /**
     * Filled on the UI thread by the constructor; empty until then.
     */
    String ua = "";

    /**
     * 得到本机的MAC地址
     */
    public String getLocalMacAddress(Context context) {
        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        return wifiInfo.getMacAddress();
    }

    /**
     * 判断网络是否连接
     */
    public boolean isNetworkConnected(Context context) {
        // A null context or no active network gives false; otherwise the result is the network's
        // isAvailable flag, not whether it is connected.
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    public void call(String phone) {
        if (phone != null) {
            // Dashes and spaces are stripped, so "555-123 4567" becomes tel:5551234567.
            // ACTION_CALL places the call directly instead of opening the dialler.
            phone = phone.replace("-", "").replace(" ", "");
        }
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
        CAPManager.startActivity(intent);
    }

    /**
     * Takes either a Map or a JSON string with "message" and "numbers" keys. numbers is used
     * through toString. If either key is missing nothing is launched, and any other argument type
     * is ignored. The message is only prefilled in the messaging app, not sent.
     */
    public void sms(final Object paramsCall) {

        if (paramsCall instanceof Map) {
            Map params = (Map) paramsCall;
            String message = (String) params.get("message");
            Object numbers = params.get("numbers");
            if (message == null || numbers == null) {
                return;
            }
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + numbers.toString()));
            intent.putExtra("sms_body", message);
            CAPManager.startActivity(intent);
        } else if (paramsCall instanceof String) {
            Map<String, Object> params = JSONUtil.toHashMap((String) paramsCall);
            String message = (String) params.get("message");
            Object numbers = params.get("numbers");
            if (message == null || numbers == null) {
                return;
            }
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + numbers.toString()));
            intent.putExtra("sms_body", message);
            CAPManager.startActivity(intent);
        }
    }

    public boolean canOpenURL(String url) {
        try {
            URL urlObject = new URL(url);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns true when starting the VIEW intent throws nothing, and false on any exception from
     * starting it.
     */
    public boolean openURL(String url) {
        try {
            CAPManager.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Counts a package as present only if it has a launch intent, so installed packages without a
     * launcher entry give false.
     */
    public boolean hasApp(String packageName) {
        PackageManager manager = CAPManager.getContext().getPackageManager();
        Intent intent = null;
        try {
            intent = manager.getLaunchIntentForPackage(packageName);
            if (intent != null) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    public boolean openApp(String appId) {
        if (appId != null && appId.indexOf("//") != -1) {
            try {
                Uri uri = Uri.parse(appId);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                CAPManager.startActivity(intent);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        PackageManager manager = CAPManager.getContext().getPackageManager();
        Intent intent = null;
        try {
            intent = manager.getLaunchIntentForPackage(appId);
            if (intent != null) {
                CAPManager.startActivity(intent);
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Both side widths are fixed at 0.
     */
    public int getLeftWidth() {
        return 0;
    }

    public int getRightWidth() {
        return 0;
    }

    /**
     * Returns false without showing anything when fingerprint support is missing or the check
     * throws. Otherwise it shows the prompt and returns true at once. The callback later gets true
     * on success, or false plus the error code on failure.
     */
    public boolean auth(String tip, final LuaFunction callback) {

        FingerFragment fingerFragment = new FingerFragment();
        boolean isSupportFingerprint = false;

        try {
            isSupportFingerprint = fingerFragment.isSupport(CAPManager.getCurrentActivity());
        } catch (Throwable t) {

        }
        if (!isSupportFingerprint) {
            return false;
        }
        FingerFragment.Callback tempCallback = new FingerFragment.Callback() {
            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.executeWithoutReturnValue(true);
                }
            }

            @Override
            public void onError(int error) {
                if (callback != null) {
                    callback.executeWithoutReturnValue(false, error);
                }
            }
        };
        fingerFragment.setTv_msg(tip);
        fingerFragment.setmFragmentCallBack(
                tempCallback
        );
        fingerFragment.show(CAPManager.getCurrentActivity().getFragmentManager(), "fingerFragment");
        return true;
    }

    /**
     * Returns a pair of (supported, raw code), where supported means the code equals 1. Any
     * throwable leaves the code at 0, giving (false, 0).
     */
    public PackedArray hasAuth() {
        int result = 0;
        try {
            FingerprintIdentify fingerprintIdentify = new FingerprintIdentify(
                    CAPManager.getCurrentActivity(),
                    new BaseFingerprint.FingerprintIdentifyExceptionListener() {
                        @Override
                        public void onCatchException(Throwable exception) {

                        }
                    }
            );
            result = fingerprintIdentify.isSupport();
        } catch (Throwable t) {
        }
        return new PackedArray((result == 1), result);
    }

    public void loadFont(String path, String fontName) {
        // Any earlier font under this name is removed before the new file is read.
        Typeface typeface = TYPE_FACES.get(fontName);
        if (typeface != null) {
            TYPE_FACES.remove(fontName);
        }
        // The path is resolved through the sandbox first; if that gives no file, the raw path is
        // passed to Typeface.
        File file = OSUtils.getSandbox(L).resolveFile(path);
        String p = path;
        if (file != null) {
            p = file.getAbsolutePath();
        }
        typeface = Typeface.createFromFile(p);
        if (typeface != null) {
            TYPE_FACES.put(fontName, typeface);
        }
    }


    public void unLoadFont(String fontName) {
        Typeface typeface = TYPE_FACES.get(fontName);
        if (typeface != null) {
            TYPE_FACES.remove(fontName);
        }
    }

    /**
     * Only exactly 0 (portrait) or 1 (landscape) is accepted. A value like 0.5 leaves the
     * orientation unchanged and returns false.
     */
    public boolean setScreenOrientation(float orientation) {
        boolean result = false;
        if (orientation == 0) {
            //竖屏显示
            CAPManager.getCurrentActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            result = true;
        } else if (orientation == 1) {
            //横屏显示
            CAPManager.getCurrentActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            result = true;
        }
        return result;

    }

    public java.util.List getDiskInfos() {

        return DeviceServiceImpl.getDiskInfos();
    }

    /**
     * Only "camera" and "audio" are recognised; any other name returns false. The context comes
     * from globalSandbox, so toLuaTable must have run first.
     */
    public boolean checkPermission(String permission) {
        boolean result = false;
        if ("camera".equals(permission)) {
            result = PermissionHelper.hasSelfPermissions(globalSandbox.getContext(), Manifest.permission.CAMERA);
        } else if ("audio".equals(permission)) {
            result = PermissionHelper.hasSelfPermissions(globalSandbox.getContext(), Manifest.permission.RECORD_AUDIO);
        }
        return result;
    }

    /**
     * 检测网络状态
     */
    public String _LUA_getNetworkStatus() {
        // The connectivity service is taken from the current activity, so this needs an activity
        // to exist.
        ConnectivityManager cm = (ConnectivityManager) (CAPManager.getCurrentActivity().getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);//wifi
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);//移动网络

        // Wi-Fi counts whenever it is connected; mobile data counts only when both network infos
        // exist, otherwise the result is "none".
        if (wifi != null && wifi.isConnected()) {
            return "wifi";
        }

        if (wifi != null && mobile != null && !wifi.isConnected() && mobile.isConnected()) {
            return "wwan";
        }
        return "none";
    }
}
