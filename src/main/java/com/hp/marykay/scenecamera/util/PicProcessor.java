/*
 * A single shared editing state holding the source picture, the effect to render it with, the
 * chosen scene mask and their display names. Callers set a source, choose an effect, then call
 * render(), which builds a new bitmap through Filters.apply and reports it to the one listener.
 * Setting a mask path reports the decoded mask the same way. Replaced bitmaps are recycled, so a
 * listener must stop using one once it is swapped out.
 */
package com.hp.marykay.scenecamera.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Holds the picture being edited with its selected effect and scene mask. The source picture is
 * kept as it came; render() makes the shown bitmap from it with the current effect. Masks are
 * given at the output size, OUTPUT_SIZE square.
 */
public class PicProcessor {

	/**
	 * Told when the shown picture or the mask changes.
	 */
	public interface OnChangeListener {
		void onBitmapChanged(Bitmap bitmap);

		void onMaskChanged(Bitmap mask);
	}

	public static final int OUTPUT_SIZE = 1280;

	private static PicProcessor instance;

	private Bitmap source;
	private Bitmap bitmap;
	private Filters.Type filterType = Filters.Type.ORIGINAL;
	private String filterName;
	private String maskFilePath;
	private String maskName;
	private Bitmap maskBitmap;
	private OnChangeListener listener;

	/**
	 * Lazily creates the one instance on the first call; only this method is synchronized.
	 */
	public static synchronized PicProcessor get() {
		if (instance == null) {
			instance = new PicProcessor();
		}
		return instance;
	}

	public void setOnChangeListener(OnChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * Replaces the picture; the previous source and rendered bitmaps are recycled. null clears it.
	 */
	public void setSource(Bitmap source) {
		recycle(this.bitmap);
		// Passing the current source again keeps it alive. The rendered bitmap is still dropped,
		// so nothing is shown until the next render().
		if (this.source != source) {
			recycle(this.source);
		}
		this.bitmap = null;
		this.source = source;
	}

	public PicProcessor setFilterType(Filters.Type filterType) {
		this.filterType = filterType;
		return this;
	}

	/**
	 * Applies the current effect to the source; does nothing while there is no picture.
	 */
	public void render() {
		if (source == null) {
			return;
		}
		Bitmap old = bitmap;
		bitmap = Filters.apply(source, filterType);
		if (listener != null) {
			listener.onBitmapChanged(bitmap);
		}
		// The old bitmap is recycled only after the listener has the new one, so the listener can
		// switch to it before the old one is freed.
		recycle(old);
	}

	/**
	 * The picture with its effect, as last rendered.
	 */
	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setFilterName(String filterName) {
		this.filterName = filterName;
	}

	public String getFilterName() {
		return filterName;
	}

	public void setMaskFilePath(String maskFilePath) {
		this.maskFilePath = maskFilePath;
		recycle(maskBitmap);
		maskBitmap = null;
		if (listener != null) {
			listener.onMaskChanged(getMaskBitmap());
		}
	}

	public void setMaskName(String maskName) {
		this.maskName = maskName;
	}

	public String getMaskName() {
		return maskName;
	}

	/**
	 * The mask at OUTPUT_SIZE square, decoded from its file on first use; a transparent one when no
	 * mask is chosen or its file can't be read.
	 */
	public Bitmap getMaskBitmap() {
		if (maskBitmap == null || maskBitmap.isRecycled()) {
			Bitmap decoded = maskFilePath == null ? null : BitmapFactory.decodeFile(maskFilePath);
			if (decoded == null) {
				maskBitmap = Bitmap.createBitmap(OUTPUT_SIZE, OUTPUT_SIZE, Bitmap.Config.ARGB_8888);
			} else {
				// Stretched to the square whatever the file's proportions, e.g. 640 x 960 becomes
				// 1280 x 1280. The decoded bitmap is recycled only when scaling made a new one.
				maskBitmap = Bitmap.createScaledBitmap(decoded, OUTPUT_SIZE, OUTPUT_SIZE, true);
				if (maskBitmap != decoded) {
					decoded.recycle();
				}
			}
		}
		return maskBitmap;
	}

	private static void recycle(Bitmap b) {
		if (b != null && !b.isRecycled()) {
			b.recycle();
		}
	}
}
