/*
 * A ToggleButton with blank labels by default. Its background is built from three drawables chosen
 * by pressed, focused or default state. When SystemConfig.isDebug is set, it outlines its bounds
 * in blue. The public setBackgroundDrawable builds the state list through the private builder,
 * installs it and returns it.
 */
package com.hp.eos.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import com.hp.eos.android.conf.SystemConfig;

public class StateSwitch extends ToggleButton {
	// rect on layout border
	Paint paint = new Paint();
	private int width = 5;
	private int color = Color.BLUE;

	public StateSwitch(Context context) {
		super(context);
		// Clearing both labels leaves only the background visible. Only this constructor does it,
		// so the attribute-set constructor keeps any labels given there.
		this.setTextOff("");
		this.setTextOn("");
		paint.setColor(color);
		paint.setStrokeWidth(width);
		paint.setStyle(Style.STROKE);
	}

	private StateListDrawable createBackgroundDrawable(
			Drawable normalDrawable, Drawable focusedDrawable,
			Drawable pressedDrawable) {
		StateListDrawable stateListDrawable = new StateListDrawable();

		// The first matching entry is the one used. Pressed beats focused, and the empty state set
		// must stay last as the fallback.
		stateListDrawable.addState(new int[] { android.R.attr.state_pressed,
				android.R.attr.state_enabled, }, pressedDrawable);
		stateListDrawable.addState(new int[] { android.R.attr.state_focused,
				android.R.attr.state_enabled, }, focusedDrawable);
		stateListDrawable.addState(new int[] { android.R.attr.state_enabled, },
				normalDrawable);
		stateListDrawable.addState(new int[] { android.R.attr.state_focused, },
				focusedDrawable);
		stateListDrawable.addState(new int[] {}, normalDrawable);
		return stateListDrawable;
	}

	public StateListDrawable setBackgroundDrawable(Drawable normalDrawable,
			Drawable focusedDrawable, Drawable pressedDrawable) {
		StateListDrawable stateListDrawable = createBackgroundDrawable(
				normalDrawable, focusedDrawable, pressedDrawable);
		// This calls the one-argument View overload, not this three-argument method.
		setBackgroundDrawable(stateListDrawable);
		return stateListDrawable;
	}

	public StateSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(color);
		paint.setStrokeWidth(width);
		paint.setStyle(Style.STROKE);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (SystemConfig.isDebug) {
			// The outline is drawn after the content and inset one pixel, and only when the debug
			// flag is on.
			canvas.drawRect(1, 1, getWidth() - 1, getHeight() - 1, paint);
		}
	}

}
