/*
 * Wraps a PinnedHeaderListView in the pull-to-refresh base. Once super returns, the constructor
 * adds an extra frame to the base's wrapper and gives it to the list to pin section headers into.
 * isReadyForPull lets a pull start only when the list has nothing to scroll or shows its first row
 * in full.
 */
package com.hp.eos.view.refreshable;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.hp.eos.android.view.PinnedHeaderListView;

/**
 * Pull-to-refresh around a PinnedHeaderListView, with the frame the list pins the current section
 * header into laid over the list's top.
 */
public class PullToRefreshPinnedSectionListView extends PullToRefreshBase<ListView> {

	public PullToRefreshPinnedSectionListView(Context context, PullInfoBase pullInfo) {
		super(context, pullInfo);
		FrameLayout sectionHeaderContent = new FrameLayout(context);
		// Uses FrameLayout params with TOP gravity, MATCH_PARENT wide and WRAP_CONTENT tall, so
		// the frame sits at the wrapper's top and is only as tall as the header put into it.
		getRefreshableViewWrapper().addView(sectionHeaderContent, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
		((PinnedHeaderListView) getRefreshableView()).setSectionHeaderContent(sectionHeaderContent);
	}

	@Override
	protected ListView createRefreshableView(Context context) {
		return new PinnedHeaderListView(context);
	}

	@Override
	protected boolean isReadyForPull() {
		ListView list = getRefreshableView();
		// With no adapter, no items or no laid-out children there is nothing to scroll, so a pull
		// always starts.
		if (list.getAdapter() == null || list.getCount() == 0 || list.getChildCount() == 0) {
			return true;
		}
		if (list.getFirstVisiblePosition() != 0) {
			return false;
		}
		View first = list.getChildAt(0);
		// The first row must not be cut off by the top padding: a top of 0 with padding 0 passes,
		// and a top of -1 fails.
		return first.getTop() >= list.getPaddingTop();
	}
}
