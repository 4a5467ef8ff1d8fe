package com.hp.eos.android.widget;

import android.view.View;

/**
 * A scrolling page under a shared, collapsing header: the header's holder adjusts the page, and
 * the page reports its scrolling back to the holder it was given.
 */
public interface ScrollTabHolder {

	/**
	 * Moves the page so that its content starts below a header of headerHeight that is currently
	 * scrolled to scrollHeight.
	 */
	void adjustScroll(int scrollHeight, int headerHeight);

	/**
	 * The holder to report scrolling to, and this page's position among its pages.
	 */
	void setScrollTabHolder(ScrollTabHolder scrollTabHolder, int position);

	void onListViewScroll(View view, int firstVisibleItem, int visibleItemCount, int totalItemCount,
			int pagePosition);

	void onRecyclerViewScroll(View view, int firstVisibleItem, int visibleItemCount, int totalItemCount,
			int pagePosition);

	void onScrollViewScroll(View view, int x, int y, int oldX, int oldY, int pagePosition);
}
