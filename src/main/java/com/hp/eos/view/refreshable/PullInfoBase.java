package com.hp.eos.view.refreshable;

/**
 * What a pull-to-refresh view asks of the widget it belongs to. Lengths are in pixels.
 */
public interface PullInfoBase {

	/**
	 * The header the widget puts its drag-down view into; the refresh view hands it over once it
	 * has built it.
	 */
	void setLoadingLayout(LoadingLayout loadingLayout);

	/**
	 * How far the content must be pulled down before letting go refreshes.
	 */
	int getDragDownMinMovement();

	/**
	 * Height of the drag-down view, which is also the farthest the content can be pulled; 0 when
	 * there is none.
	 */
	int getPullMaxScoller();

	/**
	 * Builds the drag-down view from the widget's drag-down layout and puts it into the loading
	 * layout.
	 */
	void getPullDragDownView();

	/**
	 * true once the pull passes getDragDownMinMovement(), false when it goes back or ends.
	 */
	void onDragDownStateChange(boolean pastThreshold);

	/**
	 * The pull was let go past the threshold: the widget refreshes, then ends it with
	 * PullToRefreshBase.onRefreshComplete().
	 */
	void onDragDownAction(boolean refresh);
}
