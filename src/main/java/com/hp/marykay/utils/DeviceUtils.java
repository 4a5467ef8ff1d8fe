/*
 * Probes the device and stores its type and screen metrics in public static fields for other code
 * to read. Nothing is filled until determinTabletDevice and getScreenType have been called with a
 * Context; before that the fields keep their defaults of false and 0.
 */
package com.hp.marykay.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

public final class DeviceUtils {

    private static final String TAG = DeviceUtils.class.getSimpleName ();

    /**
     * Only ever set to true here, so a later call on a phone does not reset it.
     */
    public static boolean isTablet = false;

    public static float screenScaledDensity = 0;
    public static float fontScaledDensity = 0;

    public static int screenWidth_pix = 0;
    public static int screenHeight_pix = 0;

    public static float screenWidth_dp = 0;
    public static float screenHeight_dp = 0;

    /**
     * 判断当前设备是否Tablet
     * 
     */
    public static void determinTabletDevice(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService (Context.TELEPHONY_SERVICE);
        int type = telephonyManager.getPhoneType ();
        // A device with no telephony radio counts as a tablet, so a tablet with a phone radio is
        // classed as a phone.
        if (type == TelephonyManager.PHONE_TYPE_NONE) {
            Log.d (TAG, "It's Tablet!");
            isTablet = true;
        } else {
            Log.d (TAG, "It's Phone!");
        }
    }

    /**
     * 
     * getScreenType:(读取屏幕密度与尺寸，保存到静态字段).
     * 
     * @param context
     */
    public static void getScreenType(Context context) {
        DisplayMetrics dm = new DisplayMetrics ();
        // 获取窗口管理器
        WindowManager wm = (WindowManager) context.getSystemService (Context.WINDOW_SERVICE);
        // Pixel sizes come from the default display, and the dp sizes below are derived from them.
        wm.getDefaultDisplay ().getMetrics (dm);

        // density converts dp to pixels; scaledDensity also includes the user's font size setting.
        screenScaledDensity = dm.density;
        fontScaledDensity = dm.scaledDensity;
        screenWidth_pix = dm.widthPixels;
        screenHeight_pix = dm.heightPixels;

        Log.d (TAG, "screen width pixels = " + screenWidth_pix + " height pixels = " + screenHeight_pix);
        Log.d (TAG, "densityDpi=" + dm.densityDpi + ", density=" + screenScaledDensity + ", scaledDensity="
                + fontScaledDensity);

        screenWidth_dp = ScreenUtils.convertPixelsToDp (context, screenWidth_pix);
        screenHeight_dp = ScreenUtils.convertPixelsToDp (context, screenHeight_pix);
        Log.d (TAG, "screen width dp = " + screenWidth_dp + " height dp = " + screenHeight_dp);
    }
}
