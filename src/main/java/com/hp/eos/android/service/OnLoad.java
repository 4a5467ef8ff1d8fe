/*
 * Declares a single no-argument onLoad callback.
 */
package com.hp.eos.android.service;

public interface OnLoad {
    public void onLoad();
}
