/*
 * Builds a stretchable NinePatchDrawable from an ordinary bitmap by writing the binary nine-patch
 * chunk directly. The public factory method passes the insets to createChunk, which lays out the
 * bytes in the platform's native byte order.
 */
package com.hp.eos.android.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Builds a stretchable NinePatchDrawable from a plain bitmap and cap insets, so the corners keep
 * their size and only the middle band stretches.
 */
public final class NinePatchBitmapFactory {

	/**
	 * Colour hint for a region that is not one solid colour.
	 */
	private static final int NO_COLOR = 0x00000001;

	private NinePatchBitmapFactory() {
	}

	/**
	 * top and left are where the stretchable band starts, bottom and right where it ends, all in
	 * bitmap pixels. srcName names the drawable and may be null.
	 */
	public static NinePatchDrawable createNinePathWithCapInsets(Resources res, Bitmap bitmap, int top, int left,
			int bottom, int right, String srcName) {
		byte[] chunk = createChunk(top, left, bottom, right);
		// The empty Rect gives the drawable zero padding on every side.
		return new NinePatchDrawable(res, bitmap, chunk, new Rect(), srcName);
	}

	/**
	 * The serialised Res_png_9patch layout: a header, two x divs, two y divs and a colour for each
	 * of the nine regions.
	 */
	private static byte[] createChunk(int top, int left, int bottom, int right) {
		// The chunk is 84 bytes: a 32-byte header (four single bytes plus seven ints), two x divs
		// and two y divs of 4 bytes each, and nine 4-byte colours.
		ByteBuffer buffer = ByteBuffer.allocate(32 + 2 * 4 + 2 * 4 + 9 * 4).order(ByteOrder.nativeOrder());
		buffer.put((byte) 1); // wasDeserialized
		buffer.put((byte) 2); // numXDivs
		buffer.put((byte) 2); // numYDivs
		buffer.put((byte) 9); // numColors
		buffer.putInt(0); // xDivs offset, filled in by the platform
		buffer.putInt(0); // yDivs offset
		buffer.putInt(0); // padding left
		buffer.putInt(0); // padding right
		buffer.putInt(0); // padding top
		buffer.putInt(0); // padding bottom
		buffer.putInt(0); // colours offset
		// The divs follow the header in the order x start, x end, y start, y end. So left and
		// right bound the horizontal stretch band, and top and bottom bound the vertical one.
		// Example: left 10 and right 20 stretch only the columns between 10 and 20.
		buffer.putInt(left);
		buffer.putInt(right);
		buffer.putInt(top);
		buffer.putInt(bottom);
		// The two div pairs cut the bitmap into a 3x3 grid. There is one colour per region, and
		// the count must match the numColors byte written above.
		for (int i = 0; i < 9; i++) {
			buffer.putInt(NO_COLOR);
		}
		return buffer.array();
	}
}
