/*
 * Stateless conversion from screen pixels to density-independent pixels using the display's dpi.
 */
package com.hp.marykay.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen unit conversions.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * Pixels to density-independent pixels: px / (dpi / 160), e.g. 1080 px at 480 dpi is 360 dp.
     */
    public static float convertPixelsToDp(Context context, int px) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // DENSITY_DEFAULT is 160, so on a 160 dpi screen pixels and dp are equal.
        return px / ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }
}
