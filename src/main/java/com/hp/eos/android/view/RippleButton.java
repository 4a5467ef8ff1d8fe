/*
 * Button that can paint a translucent circle centred on the last touch-down point while it is
 * pressed. onTouchEvent records the point, and drawableStateChanged asks for a redraw when the
 * pressed state changes. onDraw paints the circle first and then the button's own content, so the
 * text stays on top. The background states come from StateButton's shared builder.
 */
package com.hp.eos.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.MotionEvent;
import android.widget.Button;

/**
 * Button whose background can follow the pressed, focused and enabled states; with
 * showsTouchWhenHighlighted it draws its own glow around the touch point while pressed.
 */
public class RippleButton extends Button {
	private boolean showsTouchWhenHighlighted;
	private final Paint ripplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float touchX;
	private float touchY;

	public RippleButton(Context context) {
		super(context);
		// 0x55FFFFFF is white with alpha 0x55, which is 85 of 255, about one third opaque.
		ripplePaint.setColor(0x55FFFFFF);
	}

	public void setShowsTouchWhenHighlighted(boolean showsTouchWhenHighlighted) {
		this.showsTouchWhenHighlighted = showsTouchWhenHighlighted;
		// Invalidating makes the change visible immediately, even while the button is pressed.
		invalidate();
	}

	/**
	 * Same state order as StateButton: pressed, focused, enabled, then the fallback.
	 */
	public StateListDrawable setBackgroundDrawable(Drawable normalDrawable, Drawable focusedDrawable,
			Drawable pressedDrawable) {
		StateListDrawable stateListDrawable = StateButton.createBackgroundDrawable(normalDrawable, focusedDrawable,
				pressedDrawable);
		setBackgroundDrawable(stateListDrawable);
		return stateListDrawable;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// Only the down position is kept, so the circle stays centred there while the finger
			// moves.
			touchX = event.getX();
			touchY = event.getY();
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Pressed changes arrive here. Without this redraw, the glow would not appear on press or
		// vanish on release.
		if (showsTouchWhenHighlighted) {
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (showsTouchWhenHighlighted && isPressed()) {
			// The glow reaches the farthest corner from the touch point, so it covers the button.
			float dx = Math.max(touchX, getWidth() - touchX);
			// Example: a 100x40 button touched at (30,10) gives dx 70, dy 30 and radius
			// sqrt(4900+900), about 76.2, which reaches the far corner (100,40).
			float dy = Math.max(touchY, getHeight() - touchY);
			canvas.drawCircle(touchX, touchY, (float) Math.sqrt(dx * dx + dy * dy), ripplePaint);
		}
		super.onDraw(canvas);
	}
}
