package com.hp.eos.android.delegate;

/**
 * A releasable wrapper around a target object; DelegateFactory proxies it so calls can be routed
 * or dropped after release.
 */
public interface Delegate {
    /**
     * <p>
     * Release the delegate
     * </p>
     */
    void release();

    /**
     * <p>
     * Get the delegation target object
     * </p>
     * 
     * @return The delegation target object
     */
    Object getTarget();
}
