/*
 * A ListView that decides interception by comparing total horizontal and vertical finger travel
 * since ACTION_DOWN. Once horizontal travel is larger it stops intercepting; otherwise ListView's
 * own logic applies. FloatListView reuses its public tracking fields.
 */
package com.hp.marykay.mycustomer.view.table;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * @description 水平滑动时不拦截触摸事件的ListView
 */
public class CListView extends ListView {
	/**
	 * Last touch point; the distance fields add up absolute per-event deltas, so moves of (+10,+3)
	 * then (−4,+2) give 14 horizontal against 5 vertical.
	 */
	public float xLast;
	public float yLast;
	public float xDistance, yDistance;

	public CListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setFadingEdgeLength(0);
	}

	public CListView(Context context) {
		super(context);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			xDistance = yDistance = 0f;
			xLast = ev.getX();
			yLast = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			final float curX = ev.getX();
			final float curY = ev.getY();
			xDistance += Math.abs(curX - xLast);
			yDistance += Math.abs(curY - yLast);
			xLast = curX;
			yLast = curY;
			// mostly horizontal movement: leave the event to the children
			if (xDistance > yDistance) {
				return false;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}
}
