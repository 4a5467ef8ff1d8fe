/*
 * Callback contract between a player and whoever drives it. In DefaultMediaPlayer, the prepared,
 * completion, buffering, info, error and size events come from the media engine. The started,
 * paused, stopped, reset and released events are sent right after the matching control call.
 */
package com.hp.eos.android.video;

/**
 * Player events; sender is the player that raised them.
 */
public interface VideoPlayerListener {

	void onVideoSizeChanged(IViewTracker sender, int width, int height);

	void onVideoPrepared(IViewTracker sender);

	void onVideoCompletion(IViewTracker sender);

	/**
	 * percent is how much of the stream is buffered, 0 to 100.
	 */
	void onBufferingUpdate(IViewTracker sender, int percent);

	/**
	 * what is MediaPlayer's info code, such as 701 (buffering started) or 702 (buffering ended).
	 */
	void onInfo(IViewTracker sender, int what);

	/**
	 * what and extra are MediaPlayer's error codes, passed through unchanged.
	 */
	void onError(IViewTracker sender, int what, int extra);

	void onVideoStarted(IViewTracker sender);

	void onVideoPaused(IViewTracker sender);

	void onVideoStopped(IViewTracker sender);

	void onVideoReset(IViewTracker sender);

	void onVideoReleased(IViewTracker sender);
}
