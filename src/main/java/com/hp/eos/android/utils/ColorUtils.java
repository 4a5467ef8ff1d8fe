/*
 * Converts strings, Doubles and Integers to ARGB color ints and can replace the alpha byte with a
 * 0..1 alpha.
 */
package com.hp.eos.android.utils;

import android.graphics.Color;
import android.util.Log;

import java.math.BigDecimal;

import org.apache.commons.lang.StringUtils;

public final class ColorUtils {
	private static final String TAG = ColorUtils.class.getSimpleName();

	public static final float DEFAULT_ALPHA = Float.NaN;

	public static int getColorFromObject(Object obj, int defaultColor) {
		if(obj instanceof String) {
			String value = ((String) obj).trim();

			// A string is parsed first by Color.parseColor, then as a decimal number, so "255"
			// gives 0xFF0000FF. BigDecimal's NumberFormatException is an IllegalArgumentException.
			if(StringUtils.isNotEmpty(value)) {
				try {
					return Color.parseColor(value);
				} catch (IllegalArgumentException e) {
					Log.w(TAG, "Unknown color: " + value);
				}
				try {
					BigDecimal bd = new BigDecimal(value);
					int intColor =  bd.intValue();
					return intColor | 0xFF000000;
				} catch (IllegalArgumentException e) {
					Log.w(TAG, "Unknown color: " + value);
				}
			}
		}else if (obj instanceof Double){
			// Numbers are made opaque by OR-ing in a full alpha byte.
			int doubleValue = (int) ((Double)obj).longValue();
			return doubleValue | 0xff000000;
		}else if(obj instanceof Integer) {
            return ((Integer) obj) | 0xFF000000;
		}

		return defaultColor;
	}

	public static int getColorFromObject(Object obj, float alpha, int defaultColor) {
		int color = getColorFromObject(obj, defaultColor);

		// NaN, which is DEFAULT_ALPHA, keeps the parsed alpha.
		if(Float.isNaN(alpha)) {
			return color;
		}

		return mergeColor(color, alpha);
	}

	private static int mergeColor(int color, float alpha) {
		return (toNativeAlpha(alpha) << 24) | (color & 0xFFFFFF);
	}

	public static int toNativeAlpha(float alpha) {
		if(alpha >= 1.0f) {
			return 0xFF;
		}

		if(alpha <= 0) {
			return 0;
		}

		// Example: 0.5 gives 128.
		return (int)(alpha * 256);
	}

}
