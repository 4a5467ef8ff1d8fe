/*
 * Keeps a crop frame as a rectangle in bitmap pixels, plus a copy of the image matrix that maps it
 * into view pixels for drawing and hit testing. getHit classifies a touch into edge flags or MOVE.
 * handleMotion converts each drag into bitmap pixels, then moves the frame or grows it around its
 * centre, clamped to the bitmap.
 */
package com.hp.marykay.utils.imagehandle;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

/**
 * The crop frame over an image view. The frame is kept in the bitmap's coordinates and drawn
 * through the view's image matrix; it can be moved by dragging inside and resized by dragging an
 * edge, within the bitmap and not below minWidth x minHeight bitmap pixels.
 */
public class HighlightView {

	/**
	 * GROW_NONE is itself a bit, and getHit ORs edge bits onto it, so a left-edge hit is 3, not 2.
	 * To test for no grab, compare with GROW_NONE rather than with 0.
	 */
	public static final int GROW_NONE = 1;
	public static final int GROW_LEFT_EDGE = 1 << 1;
	public static final int GROW_RIGHT_EDGE = 1 << 2;
	public static final int GROW_TOP_EDGE = 1 << 3;
	public static final int GROW_BOTTOM_EDGE = 1 << 4;
	public static final int MOVE = 1 << 5;

	/**
	 * Width, in view pixels, of the band around each edge that counts as grabbing it.
	 */
	private static final float HYSTERESIS = 20f;

	public int minWidth;
	public int minHeight;

	private final View mView;
	final Matrix mMatrix = new Matrix();
	private RectF mImageRect;
	private RectF mCropRect;
	private boolean mCircle;
	private boolean mMaintainAspectRatio;
	private float mAspectRatio;
	private boolean mFocused;

	private final Paint mOutsidePaint = new Paint();
	private final Paint mOutlinePaint = new Paint();

	public HighlightView(View view) {
		mView = view;
		mOutsidePaint.setColor(0x88000000);
		mOutlinePaint.setColor(Color.WHITE);
		mOutlinePaint.setStyle(Paint.Style.STROKE);
		mOutlinePaint.setStrokeWidth(3f);
		mOutlinePaint.setAntiAlias(true);
	}

	/**
	 * matrix maps the bitmap into the view; imageRect is the bitmap's bounds and cropRect the
	 * starting frame, both in bitmap pixels.
	 */
	public void setup(Matrix matrix, Rect imageRect, RectF cropRect, boolean circle, boolean maintainAspectRatio) {
		mMatrix.set(matrix);
		mImageRect = new RectF(imageRect);
		mCropRect = new RectF(cropRect);
		mCircle = circle;
		mMaintainAspectRatio = circle || maintainAspectRatio;
		// The ratio kept when resizing is the starting frame's, and circle frames always keep it.
		mAspectRatio = cropRect.width() / cropRect.height();
	}

	public void setFocus(boolean focused) {
		mFocused = focused;
	}

	public boolean hasFocus() {
		return mFocused;
	}

	/**
	 * The frame in bitmap pixels.
	 */
	public Rect getCropRect() {
		// Coordinates are truncated, e.g. 10.7 becomes 10.
		return new Rect((int) mCropRect.left, (int) mCropRect.top, (int) mCropRect.right, (int) mCropRect.bottom);
	}

	private RectF drawRect() {
		RectF r = new RectF(mCropRect);
		mMatrix.mapRect(r);
		return r;
	}

	void draw(Canvas canvas) {
		RectF r = drawRect();
		int w = mView.getWidth();
		int h = mView.getHeight();
		if (mFocused) {
			canvas.drawRect(0, 0, w, r.top, mOutsidePaint);
			canvas.drawRect(0, r.bottom, w, h, mOutsidePaint);
			canvas.drawRect(0, r.top, r.left, r.bottom, mOutsidePaint);
			canvas.drawRect(r.right, r.top, w, r.bottom, mOutsidePaint);
		}
		if (mCircle) {
			canvas.drawOval(r, mOutlinePaint);
		} else {
			canvas.drawRect(r, mOutlinePaint);
		}
	}

	/**
	 * Which edges a touch at x, y (view pixels) grabs: MOVE inside the frame, GROW_NONE outside.
	 */
	int getHit(float x, float y) {
		RectF r = drawRect();
		int edges = GROW_NONE;
		// A touch near a corner lies in two bands and grabs both edges.
		boolean vertical = y >= r.top - HYSTERESIS && y < r.bottom + HYSTERESIS;
		boolean horizontal = x >= r.left - HYSTERESIS && x < r.right + HYSTERESIS;
		if (vertical && Math.abs(x - r.left) < HYSTERESIS) {
			edges |= GROW_LEFT_EDGE;
		}
		if (vertical && Math.abs(x - r.right) < HYSTERESIS) {
			edges |= GROW_RIGHT_EDGE;
		}
		if (horizontal && Math.abs(y - r.top) < HYSTERESIS) {
			edges |= GROW_TOP_EDGE;
		}
		if (horizontal && Math.abs(y - r.bottom) < HYSTERESIS) {
			edges |= GROW_BOTTOM_EDGE;
		}
		if (edges == GROW_NONE && r.contains(x, y)) {
			edges = MOVE;
		}
		return edges;
	}

	/**
	 * Applies a drag of dx, dy view pixels to the grabbed edges.
	 */
	void handleMotion(int edges, float dx, float dy) {
		float[] values = new float[9];
		mMatrix.getValues(values);
		// Assumes equal x and y scale and no rotation. For example, at scale 0.5 a 10-pixel drag
		// moves the frame 20 bitmap pixels.
		float scale = values[Matrix.MSCALE_X];
		dx /= scale;
		dy /= scale;
		if (edges == MOVE) {
			moveBy(dx, dy);
		} else if (edges != GROW_NONE) {
			if ((edges & (GROW_LEFT_EDGE | GROW_RIGHT_EDGE)) == 0) {
				dx = 0;
			}
			if ((edges & (GROW_TOP_EDGE | GROW_BOTTOM_EDGE)) == 0) {
				dy = 0;
			}
			// Signs are flipped for the left and top edges, so dragging any edge outward grows the
			// frame.
			growBy(((edges & GROW_LEFT_EDGE) != 0 ? -1 : 1) * dx, ((edges & GROW_TOP_EDGE) != 0 ? -1 : 1) * dy);
		}
		mView.invalidate();
	}

	private void moveBy(float dx, float dy) {
		mCropRect.offset(dx, dy);
		// After the move, these two steps push the frame back inside the bitmap. With bounds 0 to
		// 100, a frame at 80 to 120 is shifted by -20 to 60 to 100.
		mCropRect.offset(Math.max(0, mImageRect.left - mCropRect.left), Math.max(0, mImageRect.top - mCropRect.top));
		mCropRect.offset(Math.min(0, mImageRect.right - mCropRect.right), Math.min(0, mImageRect.bottom - mCropRect.bottom));
	}

	/**
	 * Grows the frame by dx on each side and dy at top and bottom (negative shrinks), keeping its
	 * centre and, when asked, its aspect ratio.
	 */
	private void growBy(float dx, float dy) {
		if (mMaintainAspectRatio) {
			if (dx != 0) {
				dy = dx / mAspectRatio;
			} else {
				dx = dy * mAspectRatio;
			}
		}
		RectF r = new RectF(mCropRect);
		// Negative insets grow every side, so the width changes by twice dx. Dragging the right
		// edge 10 pixels outward widens the frame by 20 about its centre.
		r.inset(-dx, -dy);
		// A resize that would break the size limits is dropped whole rather than clipped.
		if (r.width() < minWidth || r.height() < minHeight || r.width() < 1 || r.height() < 1
				|| r.width() > mImageRect.width() || r.height() > mImageRect.height()) {
			return;
		}
		mCropRect.set(r);
		// Pulls a grown frame that crossed a bitmap edge back inside without changing its size.
		moveBy(0, 0);
	}
}
