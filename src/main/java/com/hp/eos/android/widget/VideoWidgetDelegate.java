/*
 * Video playback controls; play, pause and stop carry @UIThread, while the three seeking calls do
 * not.
 */
package com.hp.eos.android.widget;

import com.hp.eos.android.delegate.UIThread;

public interface VideoWidgetDelegate extends AbstractWidgetDelegate {
	@UIThread
	abstract void play();

	@UIThread
	abstract void pause();

	@UIThread
	abstract void stop();

	abstract void seekingForward();

	abstract void seekingBackward();

	abstract void endSeeking();
}
