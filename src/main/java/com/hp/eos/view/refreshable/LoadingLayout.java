package com.hp.eos.view.refreshable;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The header above a pull-to-refresh view's content, revealed as the content is pulled down. It
 * holds the widget's drag-down view.
 */
public class LoadingLayout extends FrameLayout {

	public LoadingLayout(Context context) {
		super(context);
		setClipChildren(true);
	}
}
