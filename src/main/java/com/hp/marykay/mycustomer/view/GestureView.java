/*
 * Wraps a view so that taps, double taps, long presses and flings run handlers stored in its
 * GestureModel. onCreateView feeds every touch event on the view to a GestureDetector. The inner
 * listener looks up the handler each time a gesture fires, so a handler replaced through a setter
 * applies to the next gesture. A String handler runs through OSUtils.executeDirect in the page
 * sandbox, and a LuaFunction handler is called with this widget.
 */
package com.hp.marykay.mycustomer.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.widget.ViewWidget;
import com.hp.eos.luajava.LuaFunction;

/**
 * 手势视图抽象
 */
public class GestureView extends ViewWidget<GestureModel> {

	public GestureView(GestureModel model, PageSandbox pageSandbox) {
		super(model, pageSandbox);
	}

	/**
	 * The accessors delegate to the model, which is where the listener reads the handlers.
	 */
	public Object getOnTouch() {
		return model.getOnTouch();
	}

	public void setOnTouch(Object onTouch) {
		this.model.setOnTouch(onTouch);
	}

	public Object getOnDoubleTouch() {
		return model.getOnDoubleTouch();
	}

	public void setOnDoubleTouch(Object onDoubleTouch) {
		this.model.setOnDoubleTouch(onDoubleTouch);
	}

	public Object getOnLongPress() {
		return model.getOnLongPress();
	}

	public void setOnLongPress(Object onLongPress) {
		this.model.setOnLongPress(onLongPress);
	}

	public Object getOnSwipe() {
		return model.getOnSwipe();
	}

	public void setOnSwipe(Object onSwipe) {
		this.model.setOnSwipe(onSwipe);
	}

	private GestureDetector gdt;

	@Override
	protected void onCreateView(Context context) {
		super.onCreateView(context);

		gdt = new GestureDetector(this.view.getContext(), new GestureListener());
		this.view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gdt.onTouchEvent(event);
			}
		});

	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		private final int SWIPE_MIN_DISTANCE = 80;
		private final int SWIPE_THRESHOLD_VELOCITY = 160;

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Returning true marks the gesture as consumed; with no handler of either type the
			// method returns false.
			if (model.getOnDoubleTouch() instanceof String) { // lua脚本执行
				OSUtils.executeDirect(model.getOnDoubleTouch(), pageSandbox);
				return true;
			} else if (model.getOnDoubleTouch() instanceof LuaFunction) {// Java代理执行
				((LuaFunction) model.getOnDoubleTouch()).executeWithoutReturnValue(GestureView.this);
				return true;
			}

			return false;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if (model.getOnTouch() instanceof String) { // lua脚本执行
				OSUtils.executeDirect(model.getOnTouch(), pageSandbox);
				return true;
			} else if (model.getOnTouch() instanceof LuaFunction) {// Java代理执行
				((LuaFunction) model.getOnTouch()).executeWithoutReturnValue(GestureView.this);
				return true;
			}

			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			// Long presses have no return value, so there is no consumed flag to report.
			if (model.getOnLongPress() instanceof String) { // lua脚本执行
				OSUtils.executeDirect(model.getOnLongPress(), pageSandbox);
			} else if (model.getOnLongPress() instanceof LuaFunction) {// Java代理执行
				((LuaFunction) model.getOnLongPress()).executeWithoutReturnValue(GestureView.this);
			}
		}

		/**
		 * Only a LuaFunction handler receives the direction; a String handler runs without it.
		 */
		private boolean onSwipe(String direction) {
			if (model.getOnSwipe() instanceof String) { // lua脚本执行
				OSUtils.executeDirect(model.getOnSwipe(), pageSandbox);
				return true;
			} else if (model.getOnSwipe() instanceof LuaFunction) {// Java代理执行
				((LuaFunction) model.getOnSwipe()).executeWithoutReturnValue(direction,GestureView.this);
				return true;
			}

			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Horizontal checks come first. A fling moving 100 px left and 120 px up with an x
			// velocity of 200 px/s counts as "left". The thresholds are raw pixels and pixels per
			// second.
			if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				return onSwipe("left");
			} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				return onSwipe("right");
			} else if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
				return onSwipe("up");
			} else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
				return onSwipe("down");
			}
			// A fling that is too short or too slow on both axes is left unconsumed.
			return false;
		}
	}

}
