/*
 * Keeps a list of lifecycle listeners, each added at most once, and calls them all after the
 * activity's own onDestroy.
 */
package com.hp.marykay.utils.imagehandle;

import android.app.Activity;

import java.util.ArrayList;

/**
 * An activity that tells listeners when it is destroyed, so work started for it (see
 * {@link Util#startBackgroundJob}) can let go of its dialog.
 */
public class MonitoredActivity extends Activity {

	public interface LifeCycleListener {
		void onActivityDestroyed(MonitoredActivity activity);
	}

	private final ArrayList<LifeCycleListener> mListeners = new ArrayList<LifeCycleListener>();

	public void addLifeCycleListener(LifeCycleListener listener) {
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void removeLifeCycleListener(LifeCycleListener listener) {
		mListeners.remove(listener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Iterates over a copy, so a listener may remove itself or others during the callback.
		for (LifeCycleListener listener : new ArrayList<LifeCycleListener>(mListeners)) {
			listener.onActivityDestroyed(this);
		}
	}
}
