/*
 * Static helpers for the editing screens: a rotation that replaces its input bitmap, and a runner
 * for background work shown behind a progress dialog tied to a MonitoredActivity.
 */
package com.hp.marykay.utils.imagehandle;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;

/**
 * Helpers of the image editing screens. INPUT_BITMAP and OUTPUT_BITMAP carry the picture into and
 * out of RotateImage.
 */
public class Util {

	public static Bitmap INPUT_BITMAP;
	public static Bitmap OUTPUT_BITMAP;

	/**
	 * Returns b turned clockwise by degrees about its centre; b itself is recycled when a new
	 * bitmap is made.
	 */
	public static Bitmap rotate(Bitmap b, int degrees) {
		// A multiple of 360, or a null b, returns b as it is. For example, 90 degrees on a 400 x
		// 300 bitmap gives a 300 x 400 bitmap.
		if (degrees % 360 != 0 && b != null) {
			Matrix m = new Matrix();
			m.setRotate(degrees, b.getWidth() / 2f, b.getHeight() / 2f);
			Bitmap rotated = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
			if (rotated != b) {
				b.recycle();
				b = rotated;
			}
		}
		return b;
	}

	/**
	 * Runs job on its own thread behind a progress dialog; the dialog is closed through handler when
	 * the job ends, or when the activity is destroyed first.
	 */
	public static void startBackgroundJob(final MonitoredActivity activity, String title, String message,
			final Runnable job, final Handler handler) {
		// The dialog is indeterminate and not cancelable, so the user waits until the job finishes
		// or the activity is destroyed.
		final ProgressDialog dialog = ProgressDialog.show(activity, title, message, true, false);
		final MonitoredActivity.LifeCycleListener listener = new MonitoredActivity.LifeCycleListener() {
			@Override
			public void onActivityDestroyed(MonitoredActivity a) {
				dialog.dismiss();
			}
		};
		activity.addLifeCycleListener(listener);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					job.run();
				} finally {
					// Placed in finally so the dialog is closed even when the job throws. The
					// isShowing check covers a dialog already closed by the destroy listener.
					handler.post(new Runnable() {
						@Override
						public void run() {
							activity.removeLifeCycleListener(listener);
							if (dialog.isShowing()) {
								dialog.dismiss();
							}
						}
					});
				}
			}
		}).start();
	}
}
