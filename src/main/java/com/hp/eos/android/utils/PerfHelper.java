/*
 * Stores and reads string settings in one private SharedPreferences file. The file is reopened on
 * each call through the context that CAPManager holds.
 */
package com.hp.eos.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.hp.eos.android.conf.CAPManager;

/**
 * Small string settings kept across starts (the app's SharedPreferences), such as the storage root
 * chosen for a version.
 */
public class PerfHelper {

	private static final String PREFERENCES = "eos_perf";

	private static SharedPreferences preferences() {
		return CAPManager.getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * @return the value stored under key, or null
	 */
	public static String getStringData(String key) {
		return preferences().getString(key, null);
	}

	public static void setInfo(String key, String value) {
		// commit writes synchronously, so the value is stored before this returns, at the cost of
		// blocking the calling thread.
		preferences().edit().putString(key, value).commit();
	}
}
