/*
 * Wraps a ScrollView subclass in the pull-to-refresh base and lets a pull start only when the view
 * is scrolled to its very top.
 */
package com.hp.eos.view.refreshable;

import android.content.Context;
import android.widget.ScrollView;

/**
 * Pull-to-refresh around a vertical ScrollView.
 */
public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> {

	public PullToRefreshScrollView(Context context, PullInfoBase pullInfo) {
		super(context, pullInfo);
	}

	@Override
	protected ScrollView createRefreshableView(Context context) {
		return new ObservableScrollView(context);
	}

	@Override
	protected boolean isReadyForPull() {
		// Any positive offset means content is hidden above, so the gesture is left to the scroll
		// view.
		return getRefreshableView().getScrollY() == 0;
	}

	/**
	 * The scroll view a scrollview widget shows its content in.
	 */
	public static class ObservableScrollView extends ScrollView {
		public ObservableScrollView(Context context) {
			super(context);
		}
	}
}
