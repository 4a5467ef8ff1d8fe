/*
 * Keeps the scene camera's sample-size call in its own package; the work goes unchanged to the
 * shared image Utils.
 */
package com.hp.marykay.scenecamera.util;

import android.graphics.BitmapFactory;

import com.hp.marykay.utils.imagehandle.Utils;

/**
 * Bitmap helpers of the scene camera.
 */
public class BitmapUtil {

	/**
	 * Sample size for decoding an image whose bounds are in options, as in
	 * {@link Utils#computeSampleSize}: -1 leaves a limit out.
	 */
	public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		return Utils.computeSampleSize(options, minSideLength, maxNumOfPixels);
	}
}
