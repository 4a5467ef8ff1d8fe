/*
 * Draws a HighlightView on top of the picture and turns touch gestures into frame moves or
 * resizes. A press asks the frame which edges it hits. Each move then passes the change since the
 * previous event, and release ends the gesture.
 */
package com.hp.marykay.utils.imagehandle;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * The image view of EditImage2 and CropImage: shows the picture fitted in and the crop frame
 * (mHighlightView) over it, which follows the user's drags.
 */
public class EditImageView2 extends ImageViewTouchBase {

	public HighlightView mHighlightView;
	private int mMotionEdges = HighlightView.GROW_NONE;
	private float mLastX;
	private float mLastY;

	public EditImageView2(Context context) {
		super(context);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mHighlightView != null) {
			// super.onLayout may just have refitted the picture, so the frame's copy of the image
			// matrix is refreshed to keep it over the same bitmap pixels.
			mHighlightView.mMatrix.set(getImageMatrix());
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mHighlightView != null) {
			mHighlightView.draw(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mHighlightView == null) {
			// Without a frame, touches are not consumed.
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mMotionEdges = mHighlightView.getHit(event.getX(), event.getY());
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (mMotionEdges != HighlightView.GROW_NONE) {
				mHighlightView.handleMotion(mMotionEdges, event.getX() - mLastX, event.getY() - mLastY);
				mLastX = event.getX();
				mLastY = event.getY();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mMotionEdges = HighlightView.GROW_NONE;
			break;
		}
		return true;
	}
}
