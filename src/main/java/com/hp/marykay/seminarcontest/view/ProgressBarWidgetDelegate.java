/*
 * Contract for reading and writing a progress bar's progress fraction and its animation duration
 * in seconds.
 */
package com.hp.marykay.seminarcontest.view;

import com.hp.eos.android.delegate.Delegate;

public interface ProgressBarWidgetDelegate extends Delegate {
    float getProgress();
    void setProgress(float progress);

    int getAnimationDuration();
    void setAnimationDuration(int animationDuration);
}
