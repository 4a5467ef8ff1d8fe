/*
 * Static wrappers over android.util.Log, one per level, that prefix every message with the current
 * thread's numeric id and a space; the tag and throwable pass through unchanged.
 */
package com.hp.eos.android.video;

import android.util.Log;

public class Logger {

    public static void e(String tag, String string) {
        Log.e(tag, attachThreadId(string));
    }

    public static void e(String tag, String string, Throwable throwable) {
        Log.e(tag, attachThreadId(string), throwable);
    }

    public static void w(String tag, String string) {
        Log.w(tag, attachThreadId(string));
    }

    public static void i(String tag, String string) {
        Log.i(tag, attachThreadId(string));
    }

    public static void d(String tag, String string) {
        Log.d(tag, attachThreadId(string));
    }

    public static void v(String tag, String string) {
        Log.v(tag, attachThreadId(string));
    }

    /**
     * Thread.getId() returns a long, so a message "loaded" logged from thread 7 becomes "7
     * loaded".
     */
    private static String attachThreadId(String string) {
        return Thread.currentThread().getId() + " " + string;
    }

}
