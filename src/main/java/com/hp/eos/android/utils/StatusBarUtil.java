/*
 * Toggles the light-status-bar flag on an activity's decor view and leaves every other system UI
 * flag as it was. A null activity is ignored.
 */
package com.hp.eos.android.utils;

import android.app.Activity;
import android.view.View;

/**
 * Switches the status bar icons between dark (for a light bar) and light (for a dark bar).
 */
public final class StatusBarUtil {

	private StatusBarUtil() {
	}

	/**
	 * Dark icons and text on the status bar.
	 */
	public static void StatusBarDarkMode(Activity activity) {
		if (activity == null) {
			return;
		}
		View decor = activity.getWindow().getDecorView();
		// OR-ing in the flag keeps any fullscreen or layout flags that are already set.
		decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
	}

	/**
	 * Light icons and text on the status bar.
	 */
	public static void StatusBarLightMode(Activity activity) {
		if (activity == null) {
			return;
		}
		View decor = activity.getWindow().getDecorView();
		// AND with the inverted flag clears only this one bit.
		decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
	}
}
