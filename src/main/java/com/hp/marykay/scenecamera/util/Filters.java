/*
 * Effects as Type values, each with a button name and a colour matrix. apply reads every pixel of
 * a bitmap, runs its ARGB channels through the matrix, clamps them and writes them into a new
 * ARGB_8888 bitmap, leaving the source untouched.
 */
package com.hp.marykay.scenecamera.util;

import android.graphics.Bitmap;
import android.graphics.ColorMatrix;

import com.hp.marykay.R;

/**
 * The scene camera's effects: each type is a colour matrix applied to every pixel.
 */
public class Filters {

	public enum Type {
		ORIGINAL(R.string.scncmr_effect_original),
		BLACK_WHITE(R.string.scncmr_effect_black_white),
		SEPIA(R.string.scncmr_effect_sepia),
		WARM(R.string.scncmr_effect_warm),
		COOL(R.string.scncmr_effect_cool);

		/**
		 * String resource of the effect's button name.
		 */
		private final int nameRes;

		Type(int nameRes) {
			this.nameRes = nameRes;
		}

		/**
		 * String resource of the name shown on the effect's button.
		 */
		public int getNameRes() {
			return nameRes;
		}

		/**
		 * The 4x5 colour matrix of the effect, or null for the original colours.
		 */
		float[] matrix() {
			// ColorMatrix starts as the identity, and getArray gives 20 floats row by row for red,
			// green, blue and alpha, each row holding r, g, b and a multipliers plus an offset.
			ColorMatrix cm = new ColorMatrix();
			switch (this) {
			case BLACK_WHITE:
				// Saturation 0 mixes every channel to the same grey.
				cm.setSaturation(0);
				break;
			case SEPIA:
				// The alpha row keeps alpha. The red and green rows add up to more than 1, so
				// white becomes (255, 255, 238) after clamping.
				cm.set(new float[] {
						0.393f, 0.769f, 0.189f, 0, 0,
						0.349f, 0.686f, 0.168f, 0, 0,
						0.272f, 0.534f, 0.131f, 0, 0,
						0, 0, 0, 1, 0 });
				break;
			case WARM:
				// Red up by 10% and blue down by 15%: a pixel (200, 200, 200) becomes (220, 200,
				// 170).
				cm.setScale(1.1f, 1.0f, 0.85f, 1);
				break;
			case COOL:
				// The opposite tilt: (200, 200, 200) becomes (170, 200, 230).
				cm.setScale(0.85f, 1.0f, 1.15f, 1);
				break;
			default:
				return null;
			}
			return cm.getArray();
		}
	}

	/**
	 * Returns a new mutable bitmap holding src with the effect applied; src is left as it is.
	 */
	public static Bitmap apply(Bitmap src, Type type) {
		int w = src.getWidth();
		int h = src.getHeight();
		// The whole image is held as one int per pixel, so apply needs w*h*4 extra bytes on top of
		// the output bitmap.
		int[] pixels = new int[w * h];
		src.getPixels(pixels, 0, w, 0, 0, w, h);
		float[] m = type.matrix();
		// ORIGINAL has no matrix, so its pixels are copied unchanged.
		if (m != null) {
			for (int i = 0; i < pixels.length; i++) {
				int c = pixels[i];
				// The unsigned shift keeps alpha in 0-255; a signed shift would give negatives for
				// opaque pixels.
				int a = c >>> 24;
				int r = (c >> 16) & 0xff;
				int g = (c >> 8) & 0xff;
				int b = c & 0xff;
				// Row i of the matrix uses m[5i] to m[5i+4], in r, g, b, a, offset order.
				int nr = clamp(m[0] * r + m[1] * g + m[2] * b + m[3] * a + m[4]);
				int ng = clamp(m[5] * r + m[6] * g + m[7] * b + m[8] * a + m[9]);
				int nb = clamp(m[10] * r + m[11] * g + m[12] * b + m[13] * a + m[14]);
				int na = clamp(m[15] * r + m[16] * g + m[17] * b + m[18] * a + m[19]);
				// Each channel is already clamped to 0-255, so the shifts can't spill into a
				// neighbouring channel.
				pixels[i] = (na << 24) | (nr << 16) | (ng << 8) | nb;
			}
		}
		// Always ARGB_8888, whatever the config of src.
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		out.setPixels(pixels, 0, w, 0, 0, w, h);
		return out;
	}

	private static int clamp(float v) {
		// Truncates toward zero, e.g. 238.9 becomes 238.
		return v < 0 ? 0 : (v > 255 ? 255 : (int) v);
	}
}
