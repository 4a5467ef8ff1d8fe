/*
 * Contract for views that accept a single corner radius value.
 */
package com.hp.eos.android.view;

public interface BorderInterFace {
    void setCornerRadius(int radius);

}
