/*
 * Keeps a static, ordered list of CapLifeListener objects and fans lifecycle calls out to them.
 * Registration skips entries equal to one already held, doDestroy drains the list from the front,
 * and doBackKeyDown offers the press to the most recently registered listener.
 */
package com.hp.eos.android.conf;

import java.util.ArrayList;
import java.util.List;

/**
 * CapLifeListener管理类
 */
public class CapLifeManager {

    public static List<CapLifeListener> ActivityLifeListeners = new ArrayList<CapLifeListener>();


    public static void registerActivityLife(CapLifeListener listener) {
        // contains uses equals, so an equal listener is not added twice.
        if (!ActivityLifeListeners.contains(listener)) {
            ActivityLifeListeners.add(listener);
        }
    }

    public static void unRegisterActivityLife(CapLifeListener listener) {
        ActivityLifeListeners.remove(listener);
    }


    public static void doResume() {
        // Listeners must not register or unregister here, since changing the list mid-loop throws
        // ConcurrentModificationException.
        for (CapLifeListener listener : ActivityLifeListeners) {
            listener.onResume();
        }
    }

    public static void doPause() {
        for (CapLifeListener listener : ActivityLifeListeners) {
            listener.onPause();
        }
    }

    public static void doDestroy() {
        // 先移除监听再回调
        while (ActivityLifeListeners.size() > 0) {
            // Each listener is removed before its callback runs, so the loop always ends.
            ActivityLifeListeners.remove(0).onDestroy();
        }
    }

    /**
     * 按下返回键后的处理
     */
    public static boolean doBackKeyDown() {
        if (ActivityLifeListeners.size() > 0) {
            // 最后注册的监听返回false时将其移除
            CapLifeListener listener = ActivityLifeListeners.get(ActivityLifeListeners.size() - 1);
            boolean obejct = listener.onDestroy();
            // A false return removes the listener; the press counts as handled whenever any
            // listener exists.
            if (!obejct) {
                ActivityLifeListeners.remove(listener);
            }
            return true;
        }
        return false;
    }

}
