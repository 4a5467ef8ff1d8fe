/*
 * Single-method listener that receives an int index through onRemove.
 */
package com.hp.eos.android.activity;

public interface OnFragmentRemove {
    public void onRemove(int index);
}
