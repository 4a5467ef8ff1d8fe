/*
 * Shares vertical drags between this list and an outer scrolling ViewGroup given by
 * setScrollParent. Upward drags first scroll the parent until its scrollY reaches the limit from
 * setScrollParentScrollDistance. Downward drags made while the first row sits at the top scroll
 * the parent back toward 0. Moves used this way never reach the list. Gestures with more
 * horizontal than vertical travel, tracked in the inherited CListView fields, go straight to the
 * list. Without a parent the list acts as a plain CListView.
 */
package com.hp.marykay.mycustomer.view.table;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class FloatListView extends CListView {
	private int lastY;
	/**
	 * Upper bound for the parent's scrollY; while it stays 0 the parent never scrolls up.
	 */
	private int canScrollDistance;
	private ViewGroup scrollParent;
	public int lastScroller;
	/**
	 * Set once the parent has scrolled during the current gesture, cleared at ACTION_DOWN.
	 */
	boolean touchable;

	public FloatListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public FloatListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public FloatListView(Context context) {
		super(context);
		init();
	}

	private void init() {
	}

	public void setScrollParent(ViewGroup parent) {
		this.scrollParent = parent;
		parent.getContext();
	}

	public void setScrollParentScrollDistance(int distance) {
		canScrollDistance = distance;
	}

	public int currentScroller;
	public float lastMove;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (scrollParent == null) {
			return super.dispatchTouchEvent(ev);
		}
		// getChildAt(0) is read later for its top edge, so an empty list refuses every event.
		if (getChildAt(0) == null) {
			return false;
		}

		boolean k = false;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			xDistance = yDistance = 0f;
			xLast = ev.getX();
			yLast = ev.getY();
			break;
		case MotionEvent.ACTION_UP:
			if (xDistance>yDistance) {
				k =super.dispatchTouchEvent(ev);
				return k;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			final float curX = ev.getX();
			final float curY = ev.getY();
			xDistance += Math.abs(curX - xLast);
			yDistance += Math.abs(curY - yLast);
			xLast = curX;
			yLast = curY;
			// horizontal gestures go straight to the list
			if (xDistance>yDistance) {
				k =super.dispatchTouchEvent(ev);
				return k;
			}
		}

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Raw Y is in screen coordinates, which do not shift when scrolling the parent moves
			// this list under the finger.
			lastY = (int) ev.getRawY();
			touchable = false;
			lastMove = ev.getY();
			currentScroller = scrollParent.getScrollY();

			break;
		case MotionEvent.ACTION_MOVE:
			int evRawY = (int) ev.getRawY();
			// With lastY 500 and evRawY 485 the finger moved up 15 pixels, past the 10-pixel
			// threshold, so the parent scrolls by 15.
			if (evRawY < lastY && Math.abs(lastY - evRawY) > 10) {
				// finger moves up: scroll the parent first, up to canScrollDistance
				if (scrollParent.getScrollY() < canScrollDistance) {
					scrollParent.scrollBy(0, lastY - evRawY);
					// Clamps overshoot: scrollY 290, limit 300 and a 15-pixel move give 305, which
					// is reset to 300.
					if (scrollParent.getScrollY() > canScrollDistance) {
						scrollParent.scrollTo(0, canScrollDistance);
					}
					lastY = evRawY;
					lastScroller = scrollParent.getScrollY();
					touchable = true;
					return true;
				}
			} else if (getFirstVisiblePosition() == 0
					&& getChildAt(0).getTop() == 0) {
				// list is at its top: scroll the parent back down
				if (scrollParent.getScrollY() > 0
						&& Math.abs(lastY - evRawY) > 10) {
					// Only downward moves over 10 pixels get here, so the delta is negative and
					// scrollBy lowers scrollY, clamped at 0 below.
					scrollParent.scrollBy(0, lastY - evRawY);
					lastY = evRawY;
					if (scrollParent.getScrollY() < 0) {
						scrollParent.scrollTo(0, 0);
					}
					touchable = true;
					lastScroller = scrollParent.getScrollY();
					return true;
				}
			}
			// Resetting lastY on moves that were not used measures each delta from the previous
			// event, so steps of 10 pixels or less never add up to pass the threshold.
			lastY = (int) ev.getRawY();
			break;
		case MotionEvent.ACTION_UP:
			// Swallows ACTION_UP when the parent was scrolled during this gesture, or when the
			// parent was not fully scrolled at touch-down and the finger moved more than 5 pixels,
			// so the list does not see a click.
			if (touchable || (currentScroller < canScrollDistance
					&& Math.abs(lastMove - ev.getY()) > 5)) {
				lastMove = ev.getY();
				currentScroller = scrollParent.getScrollY();
				lastScroller = scrollParent.getScrollY();
				return true;
			}
			break;
		}

		return super.dispatchTouchEvent(ev);
	}
}
