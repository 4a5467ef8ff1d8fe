package com.hp.eos.android.video;

/**
 * The player a video callback or controller view is about; DefaultMediaPlayer is one.
 */
public interface IViewTracker {
}
