/*
 * A TextView used as a button. Its background is built from three drawables chosen by pressed,
 * focused or default state. When SystemConfig.isDebug is set, it outlines its own bounds with a
 * blue stroke. The static builder can be used without an instance, while the instance method
 * installs the result as the background and returns it.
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
import android.widget.TextView;

import com.hp.eos.android.conf.SystemConfig;

public class StateButton extends TextView {
	//rect on layout border
	Paint paint=new Paint();
	/**
	 * Field initializers run before either constructor body, so both constructors configure the
	 * paint from these values.
	 */
	private int width=5;
	private int color=Color.BLUE;
	public StateButton(Context context) {
		super(context);
		paint.setColor(color);
		paint.setStrokeWidth(width);
		paint.setStyle(Style.STROKE);
	}

	public static StateListDrawable createBackgroundDrawable(Drawable normalDrawable,
                                           Drawable focusedDrawable, Drawable pressedDrawable){
		StateListDrawable stateListDrawable=new StateListDrawable();

		// StateListDrawable uses the first entry whose states all match, so order matters here.
		// Pressed-and-enabled wins over focused-and-enabled. A disabled but focused view still
		// gets focusedDrawable through the fourth entry. The empty set comes last as the
		// catch-all.
		stateListDrawable.addState(new int[] {
				android.R.attr.state_pressed,
				android.R.attr.state_enabled, },
				pressedDrawable);
		stateListDrawable.addState(new int[] {
				android.R.attr.state_focused,
				android.R.attr.state_enabled, },
				focusedDrawable);
		stateListDrawable.addState(new int[] {
				android.R.attr.state_enabled,},
				normalDrawable);
		stateListDrawable.addState(new int[] {
					android.R.attr.state_focused,},
				focusedDrawable);
		stateListDrawable.addState(new int[] {},
					normalDrawable);
		return stateListDrawable;
	}
	public StateListDrawable setBackgroundDrawable(Drawable normalDrawable,
			Drawable focusedDrawable, Drawable pressedDrawable) {
		StateListDrawable stateListDrawable=createBackgroundDrawable(normalDrawable, focusedDrawable, pressedDrawable);
		// This resolves to the one-argument View overload, not back to this method.
		setBackgroundDrawable(stateListDrawable);
		return stateListDrawable;
	}

	public StateButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(color);
		paint.setStrokeWidth(width);
		paint.setStyle(Style.STROKE);
	}
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (SystemConfig.isDebug) {
			// This is drawn after the content, so the outline sits on top of it, inset one pixel
			// from each edge.
			canvas.drawRect(1, 1, getWidth() - 1, getHeight() - 1, paint);
		}
	}
}
