/*
 * Toolbar operations for adding, clearing, removing and replacing items, each annotated to run on
 * the UI thread.
 */
package com.hp.eos.android.widget;

import com.hp.eos.android.delegate.Delegate;
import com.hp.eos.android.delegate.UIThread;

public interface ToolBarWidgetDelegate extends Delegate {
	@UIThread
	public void addChild(Object child);

	@UIThread
	public void removeAllChildren();

	@UIThread
	public void removeChildAt(int index);

	@UIThread
	void update_index(String modelDataString, int index);
}
