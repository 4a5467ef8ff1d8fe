/*
 * Lifecycle callbacks that CapLifeManager invokes on its registered listeners.
 */
package com.hp.eos.android.conf;

/**
 * 监听CapFragment生命关键点
 */
public interface CapLifeListener {

    public void onResume();

    public void onPause();

    /**
     * The return value decides whether a back press keeps this listener: true keeps it.
     */
    public boolean onDestroy();
}
