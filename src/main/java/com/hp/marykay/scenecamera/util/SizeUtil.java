/*
 * Holds one ratio, screen width over 640, computed from the first context passed to getInstance
 * and never updated afterwards.
 */
package com.hp.marykay.scenecamera.util;

import android.content.Context;

/**
 * Scales sizes of the scene camera's 640-pixel-wide design to the screen width.
 */
public class SizeUtil {
	private static final int DESIGN_WIDTH = 640;
	private static SizeUtil instance;
	private final float ratio;

	private SizeUtil(Context context) {
		ratio = context.getResources().getDisplayMetrics().widthPixels / (float) DESIGN_WIDTH;
	}

	public static synchronized SizeUtil getInstance(Context context) {
		if (instance == null) {
			instance = new SizeUtil(context);
		}
		return instance;
	}

	/**
	 * A design size in screen pixels, at least 1 for a positive size; e.g. 90 on a 1080-pixel
	 * screen gives 152.
	 */
	public int getScaledSize(int size) {
		int scaled = Math.round(size * ratio);
		// Only positive sizes are raised to 1: on a 240-pixel screen, 1 gives 0.375, which rounds
		// to 0 and is returned as 1. Zero and negative sizes pass through unchanged.
		return size > 0 && scaled < 1 ? 1 : scaled;
	}
}
