/*
 * Measures strings with a TextView's own Paint, so the results follow its current typeface and
 * text size.
 */
package com.hp.eos.android.utils;

import android.graphics.Paint;
import android.widget.TextView;

/**
 * Measures text as a TextView's paint would draw it on one line.
 */
public final class TextViewUtils {

	private TextViewUtils() {
	}

	/**
	 * Width of the text in pixels.
	 */
	public static float getTextViewLength(TextView textView, String text) {
		// A null text is measured as the empty string and gives 0.
		return textView.getPaint().measureText(text == null ? "" : text);
	}

	/**
	 * Height of one line of the text in pixels, from the top of the ascent to the bottom of the
	 * descent.
	 */
	public static float getTextViewHeight(TextView textView, String text) {
		Paint.FontMetrics fm = textView.getPaint().getFontMetrics();
		// Ascent is negative (above the baseline), so descent minus ascent is the positive line
		// height.
		return fm.descent - fm.ascent;
	}
}
