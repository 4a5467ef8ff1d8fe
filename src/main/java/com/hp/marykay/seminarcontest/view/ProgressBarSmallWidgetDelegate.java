/*
 * Declares the progress and animation-duration accessors that ProgressBarSmallWidget implements
 * and forwards to its model.
 */
package com.hp.marykay.seminarcontest.view;

import com.hp.eos.android.delegate.Delegate;

public interface ProgressBarSmallWidgetDelegate extends Delegate {
	float getProgress();
	int getAnimationDuration();
	void setProgress(float progress);
	void setAnimationDuration(int animationDuration);
}
