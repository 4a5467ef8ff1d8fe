package com.hp.eos.view.draglist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.hp.eos.android.view.PinnedHeaderListView;
import com.hp.eos.android.view.SectionedBaseAdapter;

import java.lang.reflect.Method;

/**
 * ListView whose rows can be moved and can show option views. A long press on a row the adapter
 * calls movable (its getMoveAble(section, row)) picks the row up; letting go over another row
 * hands both flat positions to the adapter's DropListener. With options enabled, swiping a row to
 * the left slides it aside and shows the adapter's option content at its right edge; the next
 * touch elsewhere closes it.
 */
public class DragSortListView extends ListView {

	/**
	 * Told where a moved row was dropped; positions count rows and section headers of the adapter.
	 */
	public interface DropListener {
		void drop(int from, int to);
	}

	private boolean optionEnable;
	private int touchSlop;

	private float downX;
	private float downY;
	private int downPosition = INVALID_POSITION;
	private boolean swallowGesture;

	private boolean dragging;
	private int dragPosition = INVALID_POSITION;
	private View dragView;

	private ViewGroup optionRow;
	private View optionView;

	private final Runnable startDrag = new Runnable() {
		@Override
		public void run() {
			beginDrag();
		}
	};

	public DragSortListView(Context context) {
		super(context);
		init(context);
	}

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public DragSortListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * Turns swiping rows open for their option views on or off.
	 */
	public void setOptionEnable(boolean optionEnable) {
		this.optionEnable = optionEnable;
		if (!optionEnable) {
			closeOption();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			downPosition = pointToPosition((int) downX, (int) downY);
			swallowGesture = false;
			if (optionView != null) {
				boolean onOption = isInside(optionView, ev);
				if (!onOption) {
					// A touch outside an open option view only closes it.
					closeOption();
					swallowGesture = true;
					return true;
				}
				return false;
			}
			if (isMovable(downPosition)) {
				postDelayed(startDrag, ViewConfiguration.getLongPressTimeout());
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (dragging || swallowGesture) {
				return true;
			}
			float dx = ev.getX() - downX;
			float dy = ev.getY() - downY;
			if (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
				removeCallbacks(startDrag);
			}
			if (optionEnable && -dx > touchSlop && Math.abs(dx) > Math.abs(dy) && openOption(downPosition)) {
				swallowGesture = true;
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			removeCallbacks(startDrag);
			break;
		default:
			break;
		}
		return dragging || swallowGesture || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (dragging) {
			if (action == MotionEvent.ACTION_MOVE) {
				dragView.setTranslationY(ev.getY() - downY);
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				endDrag(action == MotionEvent.ACTION_UP ? ev : null);
			}
			return true;
		}
		if (swallowGesture) {
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				swallowGesture = false;
			}
			return true;
		}
		if (action == MotionEvent.ACTION_MOVE && (Math.abs(ev.getX() - downX) > touchSlop
				|| Math.abs(ev.getY() - downY) > touchSlop)) {
			removeCallbacks(startDrag);
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			removeCallbacks(startDrag);
		}
		return super.onTouchEvent(ev);
	}

	private void beginDrag() {
		View child = getChildAt(downPosition - getFirstVisiblePosition());
		if (child == null) {
			return;
		}
		dragging = true;
		dragPosition = downPosition;
		dragView = child;
		dragView.setAlpha(0.6f);
		getParent().requestDisallowInterceptTouchEvent(true);
		// The press that started the drag must not also click or scroll the list.
		MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, downX, downY, 0);
		super.onTouchEvent(cancel);
		cancel.recycle();
	}

	private void endDrag(MotionEvent up) {
		dragging = false;
		dragView.setAlpha(1f);
		dragView.setTranslationY(0);
		dragView = null;
		if (up == null) {
			return;
		}
		int to = pointToPosition((int) up.getX(), (int) up.getY());
		if (to == INVALID_POSITION) {
			to = up.getY() < 0 ? getFirstVisiblePosition() : getLastVisiblePosition();
		}
		int headers = getHeaderViewsCount();
		ListAdapter adapter = getSectionedAdapter();
		if (to != dragPosition && to >= headers && adapter instanceof DropListener) {
			((DropListener) adapter).drop(dragPosition - headers, to - headers);
		}
	}

	private ListAdapter getSectionedAdapter() {
		ListAdapter adapter = getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		return adapter;
	}

	/**
	 * A row (not a section header) whose adapter can take drops and says the row can move.
	 */
	private boolean isMovable(int position) {
		ListAdapter adapter = getSectionedAdapter();
		int adapterPosition = position - getHeaderViewsCount();
		if (position == INVALID_POSITION || adapterPosition < 0 || !(adapter instanceof DropListener)
				|| !(adapter instanceof SectionedBaseAdapter)) {
			return false;
		}
		SectionedBaseAdapter sectioned = (SectionedBaseAdapter) adapter;
		int row = sectioned.getPositionInSectionForPosition(adapterPosition);
		if (row < 0) {
			return false;
		}
		int section = sectioned.getSectionForPosition(adapterPosition);
		try {
			Method method = adapter.getClass().getMethod("getMoveAble", int.class, int.class);
			return Boolean.TRUE.equals(method.invoke(adapter, section, row));
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Asks the adapter for the row's option view (row and section) and its width, and slides the row
	 * aside to show it. Returns false when the row has no option view.
	 */
	private boolean openOption(int position) {
		ListAdapter adapter = getSectionedAdapter();
		int adapterPosition = position - getHeaderViewsCount();
		if (position == INVALID_POSITION || adapterPosition < 0 || !(adapter instanceof SectionedBaseAdapter)) {
			return false;
		}
		SectionedBaseAdapter sectioned = (SectionedBaseAdapter) adapter;
		int row = sectioned.getPositionInSectionForPosition(adapterPosition);
		View rowView = getChildAt(position - getFirstVisiblePosition());
		if (row < 0 || !(rowView instanceof ViewGroup) || ((ViewGroup) rowView).getChildCount() == 0) {
			return false;
		}
		int section = sectioned.getSectionForPosition(adapterPosition);
		PinnedHeaderListView.PinnedSectionedHeaderAdapter options = sectioned;
		View option = options.getOptionContentView(row, section, null);
		int width = options.getOptionContentWidth(adapterPosition, section);
		if (option == null || width <= 0) {
			return false;
		}
		removeCallbacks(startDrag);
		optionRow = (ViewGroup) rowView;
		optionView = option;
		if (option.getParent() != null) {
			((ViewGroup) option.getParent()).removeView(option);
		}
		optionRow.getChildAt(0).setTranslationX(-width);
		optionRow.addView(option, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT,
				Gravity.RIGHT));
		return true;
	}

	private void closeOption() {
		if (optionRow != null && optionView != null) {
			optionRow.removeView(optionView);
			if (optionRow.getChildCount() > 0) {
				optionRow.getChildAt(0).setTranslationX(0);
			}
		}
		optionRow = null;
		optionView = null;
	}

	private boolean isInside(View view, MotionEvent ev) {
		int[] viewLocation = new int[2];
		int[] listLocation = new int[2];
		view.getLocationOnScreen(viewLocation);
		getLocationOnScreen(listLocation);
		float x = ev.getX() + listLocation[0];
		float y = ev.getY() + listLocation[1];
		return x >= viewLocation[0] && x < viewLocation[0] + view.getWidth() && y >= viewLocation[1]
				&& y < viewLocation[1] + view.getHeight();
	}
}
