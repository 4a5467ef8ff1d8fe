/*
 * Static helpers for image handling and user feedback: shrinking a bitmap so its longer side fits
 * a limit, choosing a BitmapFactory sample size from pixel and side bounds, hashing a string with
 * a table-driven 64-bit CRC, and showing toasts or a one-button dialog on the activity returned by
 * CAPManager.getCurrentActivity(). The CRC table is built on the first non-empty hash and then
 * shared by later calls through the init flag. Toasts are posted to a handler on the main looper,
 * so any thread may call them, while showDialog builds its dialog on the calling thread.
 */
package com.hp.marykay.utils.imagehandle;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.hp.eos.android.conf.CAPManager;

public class Utils {
	public static Handler mHandler = new Handler(Looper.getMainLooper());
	private static boolean init = false;
	/**
	 * Filled once inside Crc64Long and left all zero until init becomes true.
	 */
	private static long CRCTable[] = new long[256];
	private static final long POLY64REV = 0x95AC9329AC4BC9B5L;
	private static final long INITIALCRC = 0xFFFFFFFFFFFFFFFFL;

	/**
	 * 压缩图片
	 */
	public static final Bitmap resizeBitmap(Bitmap src, int panelSize) {
		// Only the longer side is checked against panelSize; e.g. 2000x1000 with panelSize 800
		// gives 800x400 (1000*800/2000). Square images take the height branch. When no side
		// exceeds panelSize the same src object is returned, not a copy.
		boolean resize = false;
		int width = src.getWidth();
		int height = src.getHeight();
		int newWidth, newHeight;
		if (width > height) {
			if (width > panelSize) {
				newWidth = panelSize;
				newHeight = height * newWidth / width;
				resize = true;
			} else {
				resize = false;
				newWidth = width;
				newHeight = height;
			}
		} else {
			if (height > panelSize) {
				newHeight = panelSize;
				newWidth = width * newHeight / height;
				resize = true;
			} else {
				resize = false;
				newWidth = width;
				newHeight = height;
			}
		}
		if (resize) {
			return Bitmap.createScaledBitmap(src, newWidth, newHeight, true);
		} else {
			return src;
		}
	}

	// Generate Rev CRCTable
	public static final long Crc64Long(String mStr) {
		// Null or empty input returns 0 before the table is built.
		if (mStr == null || mStr.length() == 0) {
			return 0;
		}

		if (!init) {
			// Each entry is the byte value shifted right eight times, with the polynomial XORed in
			// whenever the bit shifted out is 1, giving the reflected, low-bit-first form.
			for (int i = 0; i < 256; i++) {
				long part = i;
				for (int j = 0; j < 8; j++) {
					long value = ((part & 1) != 0) ? POLY64REV : 0;
					part = (part >> 1) ^ value;
				}
				CRCTable[i] = part;
			}
			init = true;
		}

		long crc = INITIALCRC, part = 0;
		for (int i = 0, len = mStr.length(); i < len; i++) {
			part = 0x00;
			// The & 0xff on the next line means only the low 8 bits of each UTF-16 char take part
			// in the table index.
			part = part ^ mStr.charAt(i);
			crc = ((crc >> 8) ^ CRCTable[(int) ((crc ^ part) & 0xff)]);
		}
		return crc;
	}

	public static final String Crc64(String mStr) {
		if (mStr == null) {
			return null;
		}
		long mCRC64 = Crc64Long(mStr);
		// The high and low 32-bit halves are each written as unsigned hex, and toHexString drops
		// leading zeros, so the length varies up to 16 characters.
		return Integer.toHexString((int) (mCRC64 >> 32) & 0xffffffff)
				+ Integer.toHexString((int) mCRC64 & 0xffffffff);
	}

	public static int computeSampleSize(BitmapFactory.Options options,
			int minSideLength, int maxNumOfPixels) {
		// A result of 8 or less is rounded up to a power of two (5 gives 8, 3 gives 4). Anything
		// larger is rounded up to a multiple of 8 (13 gives 16, 17 gives 24).
		int initialSize = computeInitialSampleSize(options, minSideLength,
				maxNumOfPixels);

		// << grows, 1,2,4,8.. >>
		int roundedSize;
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		} else {
			// grows by 8,16,24,32,...
			roundedSize = (initialSize + 7) / 8 * 8;
		}
		return roundedSize;
	}

	private static final int UNCONSTRAINED = -1;

	public static int computeInitialSampleSize(BitmapFactory.Options options,
			int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;
		// lowerBound is the smallest factor that keeps w*h divided by factor squared within
		// maxNumOfPixels; e.g. 4000x3000 with 1,000,000 gives ceil(sqrt(12)) = 4. upperBound is
		// the largest factor that keeps both sides at least minSideLength, or 128 when that limit
		// is unset.
		int lowerBound = (maxNumOfPixels == UNCONSTRAINED) ? 1 : (int) Math
				.ceil(Math.sqrt(w * h / maxNumOfPixels));
		int upperBound = (minSideLength == UNCONSTRAINED) ? 128 : (int) Math
				.min(Math.floor(w / minSideLength), Math.floor(h
						/ minSideLength));

		if (upperBound < lowerBound) {
			// return the larger one when there is no
			// overlapping zone.
			return lowerBound;
		}

		// With both limits unset the bounds are 1 and 128, so 1 is returned. When both are set and
		// do not clash, the side limit (upperBound) wins.
		if ((maxNumOfPixels == UNCONSTRAINED) && (minSideLength == UNCONSTRAINED)) {
			return 1;
		} else if (minSideLength == UNCONSTRAINED) {
			return lowerBound;
		} else {
			return upperBound;
		}
	}

	public static void showToast(final String info) {
		// Posting to the main-looper handler lets worker threads show toasts. Any exception while
		// building the toast is printed and swallowed.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				try {
					Toast.makeText(CAPManager.getCurrentActivity(), info, 2000)
							.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});
	}

	public static void showToast(final int id) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				try {
					// The context and the string are looked up when the runnable runs, not when
					// showToast is called.
					Toast.makeText(
							CAPManager.getCurrentActivity(),
							CAPManager.getCurrentActivity().getResources()
									.getString(id), 2000).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});
	}

	public static void showDialog(String text, String title) {

		try {
			// Not posted to the main thread, so callers must already be on the UI thread. The
			// button's listener is empty, so a click only closes the dialog.
			new AlertDialog.Builder(CAPManager.getCurrentActivity())
					.setPositiveButton("取消", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).setMessage(text).setTitle(title).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
