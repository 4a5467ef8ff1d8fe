/*
 * Returns a status bar height factor: 1.4 when Build.MODEL equals one specific model string, and 1
 * for every other device.
 */
package com.hp.eos.android.utils;

import android.os.Build;

/**
 * @Description 状态栏对于高度适配
 */
public class StatusBarHeightAdapter {
    /**
     * 适配状态栏高度系数
     * 这个值微调状态栏高度
     */
    public float getAdapterValue() {
        float mAdapterValue = 1f;
        String mPoneModel = Build.MODEL;
        if ("ELS-AN00".equals(mPoneModel)) {
            mAdapterValue = 1.4f;
        }
        return mAdapterValue;
    }
}
