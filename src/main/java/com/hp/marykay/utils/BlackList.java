/*
 * Reports contacts as unsupported only for one device model string on API levels 5 through 10.
 */
package com.hp.marykay.utils;

import android.os.Build;

import org.apache.commons.lang.StringUtils;

public final class BlackList {
    
    private static final String MODEL_XIAOMI = "MI-ONE Plus";

    public static boolean isNotSupportContact() {
        if (StringUtils.equalsIgnoreCase(Build.MODEL, MODEL_XIAOMI)
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR)
                && (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)) {
            return true;
        } else {
            return false;
        }
    }
}
