package com.hp.eos.android.widget;

import com.hp.eos.android.delegate.Delegate;
import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.luajava.PackedArray;

/**
 * ScrollViewWidget's operations that Lua scripts can call. Offsets are in reference units.
 */
public interface ScrollViewWidgetDelegate extends Delegate {

	boolean scrollX(float x);

	boolean scrollY(float y);

	void setContentOffset(float x, float y);

	void setContentOffset(float x, float y, boolean animated);

	/**
	 * Returns (x, y).
	 */
	PackedArray getContentOffset();

	/**
	 * 0 scrolls to the bottom, 1 to the top, 2 to the right end and 3 to the left end.
	 */
	void fullScroll(int direction);

	/**
	 * direction is a View focus direction, such as View.FOCUS_DOWN (130) or View.FOCUS_UP (33).
	 */
	void pageScroll(int direction);

	String getDirection();

	/**
	 * The native scroll view.
	 */
	Object getPrototype();

	void setOnTouchDown(Object function);

	Object getOnTouchDown();

	void setOnTouchMove(Object function);

	Object getOnTouchMove();

	void setOnTouchUp(Object function);

	Object getOnTouchUp();

	void setDecelerationEnabled(boolean enabled);

	/**
	 * Ends a pull-to-refresh started by dragging down.
	 */
	@UIThread
	void closeDragDown();
}
