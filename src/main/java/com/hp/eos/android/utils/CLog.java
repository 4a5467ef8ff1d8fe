/*
 * Debug and error logging calls whose empty bodies discard every message.
 */
package com.hp.eos.android.utils;

public class CLog {

	public static void d(String tag, String msg) {
	}

	public static void e(String tag, String msg) {
	}

}
