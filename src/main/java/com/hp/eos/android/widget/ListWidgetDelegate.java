package com.hp.eos.android.widget;

import com.hp.eos.android.delegate.Delegate;
import com.hp.eos.android.delegate.UIThread;

/**
 * List operations that Lua scripts can call. Sections and rows count from 0.
 */
public interface ListWidgetDelegate extends Delegate {

	/**
	 * The data is a map {sections={key={header=…, footer=…, order=n}}, items={…}}; items are
	 * grouped into sections by the template's groupBy field.
	 */
	void setDataProvider(Object dataProvider);

	/**
	 * The form Lua calls (w:setDataProvider(data) looks for _LUA_setDataProvider first): the data
	 * goes to the list's own setDataProvider, not to the data-key binding every widget has under
	 * the same name.
	 */
	default void _LUA_setDataProvider(Object dataProvider) {
		setDataProvider(dataProvider);
	}

	/**
	 * Rebuilds every row from the data and callbacks.
	 */
	void _LUA_reload();

	void reload(Integer section, Integer row);

	/**
	 * Scrolls to the header of the section.
	 */
	void scrollTo(int section);

	void scrollTo(int section, int row);

	void scrollTo(int section, int row, boolean animated);

	/**
	 * position is a flat list position, section headers included.
	 */
	void scrollToPosition(int position);

	void scrollToIndexByTitle(String title, boolean animated);

	/**
	 * Ends a pull-to-refresh started by dragging down.
	 */
	@UIThread
	void closeDragDown();
}
