/*
 * Delegate through which the video list is reloaded, with reloadData marked by the UIThread
 * annotation.
 */
package com.hp.marykay.channel.view;

import com.hp.eos.android.delegate.Delegate;
import com.hp.eos.android.delegate.UIThread;

public interface VideoListWidgetDelegate extends Delegate {

	/**
	 * 重新加载视频列表
	 */
	@UIThread
	public void reloadData(Object args);
	
	
}
