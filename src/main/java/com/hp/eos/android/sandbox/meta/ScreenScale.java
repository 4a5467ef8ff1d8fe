/*
 * Converts lengths, sizes and rectangles between a reference coordinate space and actual screen
 * pixels with one uniform factor, and scales font sizes by a separate factor. Instances come from
 * parse, which reads a Properties source, or from createScale. Both go through the private
 * constructor, which replaces NaN inputs with fallbacks. The three factors are final, so an
 * instance never changes after it is built.
 */
package com.hp.eos.android.sandbox.meta;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;

import java.util.Properties;

import org.apache.commons.lang.math.NumberUtils;

public class ScreenScale {

	private final static float DEFAULT_SCALE_VALUE = 1.0f;

	private final float defaultScale;
	private final float fontScale;
	private final float imageScale;

	/**
	 * A missing or unparseable "scale" gives 1.0, and "scale.font" falls back to that base scale.
	 * The image scale is always set to the base scale here.
	 */
	public static ScreenScale parse(Properties prop) {
		float defaultScale = NumberUtils.toFloat(prop.getProperty("scale"),
				DEFAULT_SCALE_VALUE);
		float fontScale = NumberUtils.toFloat(prop.getProperty("scale.font"),
				defaultScale);
		return new ScreenScale(defaultScale, fontScale, defaultScale);
	}

	public static ScreenScale createScale(float scale, float fontScale,
			float imageScale) {
		return new ScreenScale(scale, fontScale, imageScale);
	}

	/**
	 * A NaN scale becomes 1.0, but a NaN font or image scale falls back to the scale argument as
	 * passed, not to the corrected default.
	 */
	private ScreenScale(float scale, float fontScale, float imageScale) {
		super();
		if (Float.isNaN(scale)) {
			this.defaultScale = DEFAULT_SCALE_VALUE;
		} else {
			this.defaultScale = scale;
		}

		if (Float.isNaN(fontScale)) {
			this.fontScale = scale;
		} else {
			this.fontScale = fontScale;
		}

		if (Float.isNaN(imageScale)) {
			this.imageScale = scale;
		} else {
			this.imageScale = imageScale;
		}
	}

	public float getDefaultScale() {
		return defaultScale;
	}

	public float getFontScale() {
		return fontScale;
	}

	public float getImageScale() {
		return imageScale;
	}

	/**
	 * Rounds half up to whole pixels: at scale 1.5, 10.3 gives floor(15.45 + 0.5) = 15 and 10.4
	 * gives floor(16.1) = 16.
	 */
	public int getActualLength(float len) {
		return (int) Math.floor(len * this.defaultScale + 0.5);
	}

	/**
	 * Exact inverse of the scaling in getActualLength, with no rounding, so a round trip through
	 * both may not return the same value.
	 */
	public float getRefLength(float len) {
		return len / this.defaultScale;
	}

	public ESize getActualSize(ESize sz) {
		return new ESize(getActualLength(sz.width), getActualLength(sz.height));
	}

	public ESize getRefSize(ESize sz) {
		return new ESize(getRefLength(sz.width), getRefLength(sz.height));
	}

	public ERect getActualRect(ERect rt) {
		return new ERect(getActualLength(rt.x), getActualLength(rt.y),
				getActualLength(rt.width), getActualLength(rt.height));
	}

	public ERect getRefRect(ERect rt) {
		return new ERect(getRefLength(rt.x), getRefLength(rt.y),
				getRefLength(rt.width), getRefLength(rt.height));
	}

	/**
	 * Uses fontScale rather than defaultScale and keeps the fractional result.
	 */
	public float getFontSize(float fs) {
		return fontScale * fs;
	}

}
