/*
 * Draws the picture through one combined matrix built from two parts. The base matrix fits the
 * whole bitmap centred and is recomputed whenever the picture or the view size changes. The
 * supplementary matrix, applied after it, holds later zoom and pan. Every change rebuilds the
 * combined matrix and sets it on the view.
 */
package com.hp.marykay.utils.imagehandle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view that shows its bitmap through two matrices: the base one fits the bitmap into the
 * view, the supplementary one (mSuppMatrix) holds what the user has done to it since.
 */
public class ImageViewTouchBase extends ImageView {

	protected Matrix mBaseMatrix = new Matrix();
	protected Matrix mSuppMatrix = new Matrix();
	private final Matrix mDisplayMatrix = new Matrix();
	protected Bitmap mBitmapDisplayed;

	public ImageViewTouchBase(Context context) {
		super(context);
		// The MATRIX scale type is needed for setImageMatrix to take effect.
		setScaleType(ScaleType.MATRIX);
	}

	public ImageViewTouchBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			updateBaseMatrix();
		}
	}

	/**
	 * Shows bitmap fitted into the view; resetSupp also drops the user's moves.
	 */
	public void setImageBitmapResetBase(Bitmap bitmap, boolean resetSupp) {
		super.setImageBitmap(bitmap);
		mBitmapDisplayed = bitmap;
		if (resetSupp) {
			mSuppMatrix.reset();
		}
		updateBaseMatrix();
	}

	/**
	 * Fits the bitmap into the view, centred; a view not yet laid out gets it on layout.
	 */
	private void updateBaseMatrix() {
		mBaseMatrix.reset();
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		if (mBitmapDisplayed != null && viewWidth > 0 && viewHeight > 0) {
			float w = mBitmapDisplayed.getWidth();
			float h = mBitmapDisplayed.getHeight();
			// Fits the whole bitmap: a 2000 x 1000 picture in a 1000 x 1000 view gets scale 0.5
			// and is moved down 250 to centre it.
			float scale = Math.min(viewWidth / w, viewHeight / h);
			mBaseMatrix.postScale(scale, scale);
			mBaseMatrix.postTranslate((viewWidth - w * scale) / 2f, (viewHeight - h * scale) / 2f);
		}
		setImageMatrix(getImageViewMatrix());
	}

	/**
	 * The matrix the bitmap is drawn with: base, then supplementary.
	 */
	public Matrix getImageViewMatrix() {
		mDisplayMatrix.set(mBaseMatrix);
		// postConcat applies the supplementary matrix after the base one, so its moves are in view
		// pixels. The same matrix object is returned each time and is overwritten by the next
		// call.
		mDisplayMatrix.postConcat(mSuppMatrix);
		return mDisplayMatrix;
	}

	/**
	 * The user's zoom over the fitted size; 1 when unchanged.
	 */
	public float getScale() {
		float[] values = new float[9];
		mSuppMatrix.getValues(values);
		// Reads only the x scale, so it assumes uniform scaling.
		return values[Matrix.MSCALE_X];
	}

	/**
	 * Moves the bitmap so that on each asked axis it is centred when smaller than the view, and
	 * leaves no gap at an edge when larger.
	 */
	public void center(boolean horizontal, boolean vertical) {
		if (mBitmapDisplayed == null) {
			return;
		}
		RectF rect = new RectF(0, 0, mBitmapDisplayed.getWidth(), mBitmapDisplayed.getHeight());
		getImageViewMatrix().mapRect(rect);
		float dx = horizontal ? delta(rect.left, rect.right, getWidth()) : 0;
		float dy = vertical ? delta(rect.top, rect.bottom, getHeight()) : 0;
		mSuppMatrix.postTranslate(dx, dy);
		setImageMatrix(getImageViewMatrix());
	}

	private static float delta(float start, float end, int viewSize) {
		float size = end - start;
		if (size < viewSize) {
			// For example, a 500-pixel-wide picture starting at 100 in a 1000-pixel view moves by
			// 150, to span 250 to 750.
			return (viewSize - size) / 2f - start;
		} else if (start > 0) {
			// A larger picture with a gap at its start is pulled back to 0. One with a gap at its
			// end is pushed out to meet the view's edge.
			return -start;
		} else if (end < viewSize) {
			return viewSize - end;
		}
		return 0;
	}
}
