package com.hp.marykay.channel.utils;

/**
 * Notified with the task whenever its progress or final state changes.
 */
public abstract class DownloadTaskListener {

	public abstract void onUpdate(DownloadTask task);
}
