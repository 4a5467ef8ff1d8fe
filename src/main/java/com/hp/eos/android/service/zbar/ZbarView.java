/*
 * One scan helper serves two entry points. decoder turns a still image into one grey byte per
 * pixel and scans it once. scan builds a full-screen dialog with the camera preview on the UI
 * thread and hands preview frames to the pool one at a time. Every scan builds a fresh
 * ImageScanner and replays the stored config strings in order, so later strings override earlier
 * ones. The camera, dialog and preview are shared between the UI thread and the pool. close
 * releases them and is the one exit for success, failure, the back key and cancle.
 */
package com.hp.eos.android.service.zbar;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.utils.ThreadPool;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The barcode scanner behind LUA_ZBarService. scan() shows the camera preview full screen on the
 * current activity with the overlay view on top, and decodes the preview frames (inside the crop
 * rectangle, given in preview view coordinates) until one holds a barcode; decoder() scans a still
 * image. Settings are ZBar config strings: "[symbology.]setting[=value]", e.g. "qrcode.enable=0".
 */
@SuppressWarnings("deprecation")
public class ZbarView implements Camera.PreviewCallback, SurfaceHolder.Callback {

	public interface ScanListener {
		void scanSuccess(Object data);

		void scanFail();
	}

	/**
	 * Symbology prefixes allowed before the dot, matched after lower-casing.
	 */
	private static final Map<String, Integer> SYMBOLOGIES = new HashMap<String, Integer>();
	/**
	 * Setting names after the dot, or on their own, mapped to ZBar Config codes.
	 */
	private static final Map<String, Integer> SETTINGS = new HashMap<String, Integer>();

	static {
		SYMBOLOGIES.put("ean8", Symbol.EAN8);
		SYMBOLOGIES.put("upce", Symbol.UPCE);
		SYMBOLOGIES.put("isbn10", Symbol.ISBN10);
		SYMBOLOGIES.put("upca", Symbol.UPCA);
		SYMBOLOGIES.put("ean13", Symbol.EAN13);
		SYMBOLOGIES.put("isbn13", Symbol.ISBN13);
		SYMBOLOGIES.put("i25", Symbol.I25);
		SYMBOLOGIES.put("databar", Symbol.DATABAR);
		SYMBOLOGIES.put("databar-exp", Symbol.DATABAR_EXP);
		SYMBOLOGIES.put("codabar", Symbol.CODABAR);
		SYMBOLOGIES.put("code39", Symbol.CODE39);
		SYMBOLOGIES.put("pdf417", Symbol.PDF417);
		SYMBOLOGIES.put("qrcode", Symbol.QRCODE);
		SYMBOLOGIES.put("code93", Symbol.CODE93);
		SYMBOLOGIES.put("code128", Symbol.CODE128);
		SETTINGS.put("enable", Config.ENABLE);
		SETTINGS.put("add-check", Config.ADD_CHECK);
		SETTINGS.put("emit-check", Config.EMIT_CHECK);
		SETTINGS.put("ascii", Config.ASCII);
		SETTINGS.put("min-length", Config.MIN_LEN);
		SETTINGS.put("max-length", Config.MAX_LEN);
		SETTINGS.put("position", Config.POSITION);
		SETTINGS.put("x-density", Config.X_DENSITY);
		SETTINGS.put("y-density", Config.Y_DENSITY);
	}

	/**
	 * Kept as strings and applied on every scan, so a config added between frames takes effect
	 * from the next frame.
	 */
	private final List<String> configs = new ArrayList<String>();
	private RectF cropRect;
	private View overlayView;
	private ScanListener listener;

	private Dialog dialog;
	private SurfaceView preview;
	private Camera camera;
	private Camera.Size previewSize;
	/**
	 * Set on the preview thread and cleared on a pool thread. While it is true, incoming frames
	 * are dropped, so at most one frame is decoded at a time.
	 */
	private volatile boolean decoding = false;

	public void addConfig(String cfg) {
		if (cfg != null) {
			configs.add(cfg);
		}
	}

	public void removeAllConfig() {
		configs.clear();
	}

	public void setCropRect(RectF cropRect) {
		this.cropRect = cropRect;
	}

	public void setOverlayView(View overlayView) {
		this.overlayView = overlayView;
	}

	public void setListener(ScanListener listener) {
		this.listener = listener;
	}

	/**
	 * An unknown symbology or setting name leaves the scanner as it is.
	 */
	private static void applyConfig(ImageScanner scanner, String cfg) {
		// Trace: "QRCode.enable = 0" becomes value 0, name "qrcode.enable", symbol QRCODE and
		// setting ENABLE, so scanning of QR codes is turned off.
		String name = cfg.trim().toLowerCase(Locale.US);
		// A bare name means 1, so "qrcode.enable" acts like "qrcode.enable=1".
		int value = 1;
		int eq = name.indexOf('=');
		if (eq >= 0) {
			try {
				value = Integer.parseInt(name.substring(eq + 1).trim());
			} catch (NumberFormatException e) {
				// A non-numeric value drops the whole string: "enable=yes" does nothing.
				return;
			}
			name = name.substring(0, eq).trim();
		}
		// With no dot the setting goes to Symbol.NONE, which ZBar applies to every symbology, so
		// "enable=0" turns all of them off.
		int symbol = Symbol.NONE;
		int dot = name.indexOf('.');
		if (dot >= 0) {
			Integer s = SYMBOLOGIES.get(name.substring(0, dot));
			if (s == null) {
				return;
			}
			symbol = s;
			name = name.substring(dot + 1);
		}
		Integer setting = SETTINGS.get(name);
		if (setting != null) {
			scanner.setConfig(symbol, setting, value);
		}
	}

	private SymbolSet scan(byte[] grey, int width, int height, int[] crop) {
		// Y800 is ZBar's 8-bit grey format. A camera preview frame in the default NV21 format
		// begins with its width*height luminance plane, so raw frames can be scanned as they are.
		Image image = new Image(width, height, "Y800");
		image.setData(grey);
		if (crop != null) {
			image.setCrop(crop[0], crop[1], crop[2], crop[3]);
		}
		ImageScanner scanner = new ImageScanner();
		// Iterates over a copy so that addConfig or removeAllConfig on another thread can't break
		// the loop.
		for (String cfg : new ArrayList<String>(configs)) {
			applyConfig(scanner, cfg);
		}
		// scanImage returns the number of symbols found; zero or less gives null rather than an
		// empty set.
		return scanner.scanImage(image) > 0 ? scanner.getResults() : null;
	}

	/**
	 * Scans a still image: data is either a grey (Y800) frame of width*height bytes or an encoded
	 * image (PNG, JPEG). Returns null when nothing is found.
	 */
	public SymbolSet decoder(byte[] data, int width, int height) {
		if (data == null) {
			return null;
		}
		byte[] grey = data;
		// The length decides the form: a 640x480 grey frame is exactly 307200 bytes. Any other
		// length is decoded as an encoded image, and its own size replaces width and height.
		if (data.length != width * height) {
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (bitmap == null) {
				return null;
			}
			width = bitmap.getWidth();
			height = bitmap.getHeight();
			int[] pixels = new int[width * height];
			bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
			grey = new byte[pixels.length];
			for (int i = 0; i < pixels.length; i++) {
				int p = pixels[i];
				// Integer luma with weights of 0.299, 0.587 and 0.114: pure red 255 gives 255 *
				// 299 / 1000 = 76.
				grey[i] = (byte) ((Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000);
			}
		}
		return scan(grey, width, height, null);
	}

	/**
	 * Opens the camera screen; a camera that can't be opened, or the back key, reports scanFail.
	 */
	public void scan() {
		CAPManager.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				show();
			}
		});
	}

	private void show() {
		if (dialog != null) {
			// A dialog that is already up means a scan is running, so a second scan() is ignored.
			return;
		}
		Activity activity = CAPManager.getCurrentActivity();
		FrameLayout layout = new FrameLayout(activity);
		preview = new SurfaceView(activity);
		layout.addView(preview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		if (overlayView != null) {
			// The overlay may still sit in the previous scan's layout, and a view can have only
			// one parent.
			if (overlayView.getParent() != null) {
				((ViewGroup) overlayView.getParent()).removeView(overlayView);
			}
			layout.addView(overlayView);
		}
		dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.setContentView(layout);
		// The back key cancels the dialog. That releases the camera and is reported as a failure.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				close();
				if (listener != null) {
					listener.scanFail();
				}
			}
		});
		try {
			camera = Camera.open();
			// Read once; every frame uses this size, both for the image and for scaling the crop.
			previewSize = camera.getParameters().getPreviewSize();
			// The surface exists only once the dialog shows, so the display is attached later in
			// surfaceCreated.
			preview.getHolder().addCallback(this);
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (RuntimeException e) {
			e.printStackTrace();
			close();
			if (listener != null) {
				listener.scanFail();
			}
			return;
		}
		dialog.show();
	}

	private void close() {
		if (camera != null) {
			// The callback is removed first so that no frame is delivered for a released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		if (dialog != null) {
			dialog.dismiss();
			// Clearing dialog marks the scan as over; a decode result that arrives later sees null
			// and is dropped.
			dialog = null;
		}
	}

	/**
	 * Closes without calling the listener, unlike the back key.
	 */
	public void cancle() {
		CAPManager.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				close();
			}
		});
	}

	@Override
	public void onPreviewFrame(final byte[] data, Camera cam) {
		if (decoding || data == null || previewSize == null) {
			return;
		}
		decoding = true;
		final int width = previewSize.width;
		final int height = previewSize.height;
		int[] crop = null;
		// Scales the crop from view pixels to frame pixels. For a 540x960 view over a 1280x720
		// frame, sx is about 2.37 and sy is 0.75, so a rect with left 100 and width 200 becomes
		// left 237 and width 474.
		if (cropRect != null && preview.getWidth() > 0 && preview.getHeight() > 0) {
			float sx = (float) width / preview.getWidth();
			float sy = (float) height / preview.getHeight();
			crop = new int[] { (int) (cropRect.left * sx), (int) (cropRect.top * sy),
					(int) (cropRect.width() * sx), (int) (cropRect.height() * sy) };
		}
		final int[] frameCrop = crop;
		ThreadPool.executeBack(new Runnable() {
			@Override
			public void run() {
				final SymbolSet set = scan(data, width, height, frameCrop);
				if (set != null) {
					CAPManager.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// cancle or the back key may have closed the scan while this frame was
							// decoded; only the first result closes it.
							if (dialog == null) {
								return;
							}
							close();
							if (listener != null) {
								// Only the first symbol's data is passed on, even if the frame
								// held several.
								listener.scanSuccess(set.iterator().next().getData());
							}
						}
					});
				}
				// Reset whether or not a code was found, so the next frame can be decoded.
				decoding = false;
			}
		});
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			if (camera != null) {
				// Skipped when the camera was already closed before the surface appeared.
				camera.setPreviewDisplay(holder);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
