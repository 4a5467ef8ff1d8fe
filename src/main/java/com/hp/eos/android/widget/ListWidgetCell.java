/*
 * Row view for the lists' recycling. A cell remembers the layout identifier it was built for and
 * the widget it holds. setWidget moves that widget's view into the cell unless the cell is already
 * the widget's view.
 */
package com.hp.eos.android.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.hp.eos.android.view.EOSLayout;

/**
 * Recyclable row container of the lists: it holds the widget built for one row layout, and the
 * identifier of that layout is the key of its reuse pool.
 */
public class ListWidgetCell extends EOSLayout {

	/**
	 * The row layout this cell was built for.
	 */
	public String identifier;

	/**
	 * This field is set even when the view is not re-parented, so getWidget returns whatever was
	 * passed last, null included.
	 */
	private AbstractUIWidget<?> widget;

	public ListWidgetCell(Context context) {
		super(context);
	}

	/**
	 * A widget built with this cell as its own layout is shown already; any other widget's view is
	 * moved into the cell, which then spans its parent's width and wraps the view's height.
	 */
	public void setWidget(AbstractUIWidget<?> widget) {
		this.widget = widget;
		if (widget == null) {
			return;
		}
		View view = widget.innerView();
		// A widget whose view is this cell is already in place, and adding the cell to itself
		// would be invalid.
		if (view == null || view == this) {
			return;
		}
		// A View can have only one parent, so it is detached from its previous cell first or
		// addView would throw.
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		addView(view);
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0));
	}

	public AbstractUIWidget<?> getWidget() {
		return widget;
	}
}
