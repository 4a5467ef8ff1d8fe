/*
 * Callback pair for one image load: onSucceed carries the drawable, onFailed means there is none.
 */
package com.hp.eos.android.image;

import com.hp.eos.android.utils.RealtimeDrawable;

/**
 * Told on the UI thread when an image asked of a sandbox has loaded, or could not be loaded.
 */
public interface DrawableLoadListener {

	void onSucceed(RealtimeDrawable result);

	void onFailed();
}
