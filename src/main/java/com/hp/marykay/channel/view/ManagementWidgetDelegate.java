/*
 * Declares setTasks for script callers, marked with UIThread.
 */
package com.hp.marykay.channel.view;

import com.hp.eos.android.delegate.Delegate;
import com.hp.eos.android.delegate.UIThread;

public interface ManagementWidgetDelegate extends Delegate {
	@UIThread
	public boolean setTasks(Object map);
}
