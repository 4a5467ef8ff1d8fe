/*
 * Lets the user crop and rotate the image at the static INPUT_SRC path, then writes the cropped,
 * rotated and scaled JPEG to a temp file through a bound IBitmapService. onCreate builds the view,
 * reads the aspect, output-size and quality extras, and binds the service. Once the service
 * connects, initBitmap reads the source bounds, fits the requested output size to them, and loads
 * a preview bitmap; for large sources the service first writes a downscaled copy.
 * startFaceDetection then shows that bitmap and installs a default crop. The preview button runs
 * OutputBitmap, which maps the crop back to source pixels, writes OUTPUT_SRC and opens ViewImage;
 * an OK result from ViewImage finishes this activity with RESULT_OK.
 */
package com.hp.marykay.utils.imagehandle;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.widget.ToolBarWidget;
import com.hp.marykay.R;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.lang.StringUtils;

public class EditImage2 extends MonitoredActivity {

	public static final int CROP_MSG = 10;
	public static final int CROP_MSG_INTERNAL = 100;
	private static final String TAG = "EditImage2";
	private final Handler mHandler = new Handler();

	/**
	 * Request code for the ViewImage preview; onActivityResult only finishes when the result
	 * carries this code and RESULT_OK.
	 */
	public static int PREVIEW_REQUEST_CODE = 9999;
	public static String INPUT_SRC;
	/**
	 * Path of the last written crop. It is set to null after a remote failure, so onPostExecute
	 * then skips the preview.
	 */
	public static String OUTPUT_SRC;
	public static PageSandbox pageSandbox;

	// RelativeLayout for edit.
	private EditImageView2 mImageView;

	private Button btnSave;
	private Button btnDiscard;
	private ImageView btnRotate270;
	private ImageView btnRotate90;
	private ImageView btnAdapt;

	/**
	 * Output size in preview pixels, which is mOX/mOY times scale. It serves as the crop's minimum
	 * size and, when zero, makes OutputBitmap write nothing.
	 */
	private int mOutputX;
	private int mOutputY;
	private int mAspectX;
	private int mAspectY;

	/**
	 * Set on connect and cleared on disconnect; both the preview downscale and the final crop are
	 * done by transferBitmapFile on this service.
	 */
	private IBitmapService bitmapService;
	private Bitmap mBitmap;
	HighlightView mCrop;

	/**
	 * Blocks a second save while one is running; onActivityResult clears it when the preview
	 * returns without OK.
	 */
	boolean mSaving;
	/**
	 * Set by rotate and cleared only after the new crop is installed, so rotation taps during that
	 * time are dropped.
	 */
	boolean editing;

	/**
	 * Requested output size from the extras. scaleBitmap may shrink it so that it fits inside the
	 * source image.
	 */
	private int mOX;
	private int mOY;
	/**
	 * Source dimensions from the bounds-only decode; both are 0 when the file could not be read.
	 */
	private int mBitmapX;
	private int mBitmapY;
	/**
	 * Ratio of preview pixels to source pixels; it stays 1 unless the source's shorter side
	 * exceeds the screen's longer side.
	 */
	private float scale;
	/**
	 * Accumulated rotation in degrees, kept in 0..270 in steps of 90.
	 */
	private int rotation;
	/**
	 * JPEG quality from the float extra "quality", e.g. 0.8 gives 80; a missing extra gives 0.
	 */
	private int quality;

	/**
	 * The computed result is never returned: the bitmap is stored in mBitmap directly, and
	 * onPostExecute checks that field on the main thread.
	 */
	private AsyncTask<String, Integer, Bitmap> initBitmap = new AsyncTask<String, Integer, Bitmap>() {
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = ProgressDialog.show(EditImage2.this, null, "请稍候...");
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
				dialog = null;
			}
			// Null here covers an empty INPUT_SRC, zero bounds, a failed decode and a
			// RemoteException in scaleBitmap.
			if (mBitmap == null) {
				Log.e(TAG, "Cannot load bitmap, exiting.");
				Toast.makeText(EditImage2.this, "无法加载图片", Toast.LENGTH_SHORT)
						.show();
				finish();
				return;
			}
			startFaceDetection();
		}

		@Override
		protected Bitmap doInBackground(String... arg) {
			try {
				if (mBitmap != null) {
					mBitmap.recycle();
					mBitmap = null;
				}
				mBitmapX = 0;
				mBitmapY = 0;
				if (!StringUtils.isEmpty(INPUT_SRC)) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// A bounds-only decode returns null and only fills outWidth/outHeight, so
					// mBitmap stays null until scaleBitmap decodes the real pixels.
					options.inJustDecodeBounds = true;
					mBitmap = BitmapFactory.decodeFile(INPUT_SRC, options);
					mBitmapX = options.outWidth;
					mBitmapY = options.outHeight;

					if (mBitmapX != 0 && mBitmapY != 0) {
						Log.d(TAG, "INPUT_BITMAP.getWidth()=" + mBitmapX
								+ ";INPUT_BITMAP.getHeight()=" + mBitmapY);
						scale = 1;
						rotation = 0;
						scaleBitmap();
					}
				}

				if (mBitmap != null) {
					Log.d(TAG, "mBitmap.getWidth()=" + mBitmap.getWidth()
							+ ";mBitmap.getHeight()=" + mBitmap.getHeight()
							+ ";mOutputX=" + mOutputX + ";mOutputY="
							+ mOutputY + ";mOX=" + mOX + ";mOY=" + mOY);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

	};
	/**
	 * Loading waits for the connection because scaleBitmap may need the service to write the
	 * downscaled copy.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			bitmapService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			bitmapService = IBitmapService.Stub.asInterface(service);
			initBitmap.execute((String[]) null);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		buildContentView();
		Intent it = new Intent(IBitmapService.class.getName());
		it.setPackage(getApplication().getPackageName());
		bindService(it, serviceConnection, BIND_AUTO_CREATE);

		// onServiceConnected is delivered on the main thread after onCreate returns, so these
		// extras are already set when initBitmap runs.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mAspectX = extras.getInt("aspectX");
			mAspectY = extras.getInt("aspectY");
			mOX = extras.getInt("outputX");
			mOY = extras.getInt("outputY");
			quality = (int) (extras.getFloat("quality") * 100);
		}
	}

	/**
	 * The requested output is first shrunk to fit the source, keeping its ratio and subtracting 1
	 * on the shrunk side. Example: mOX=1000, mOY=500 on an 800x800 source: 2 > 1, so mOY =
	 * 500*800/1000 - 1 = 399 and mOX = 800.
	 */
	private void scaleBitmap() {
		if (mOX > mBitmapX || mOY > mBitmapY) {
			if (((float) mOX / mOY) > ((float) mBitmapX / mBitmapY)) {
				mOY = (int) ((float) (mOY * mBitmapX) / mOX) - 1;
				mOX = mBitmapX;
			} else {
				mOX = (int) ((float) (mOX * mBitmapY) / mOY) - 1;
				mOY = mBitmapY;
			}
			Log.w(TAG, "not as required output mOX=" + mOX + ";mOY=" + mOY);
		}

		// Downscale only when the image's shorter side exceeds the screen's longer side. Example:
		// on a 1080x1920 screen, a 3000x4000 source gives scale 0.64 and a 1920x2560 preview.
		DisplayMetrics metricsInfo = getResources().getDisplayMetrics();
		float max = Math.max(metricsInfo.widthPixels, metricsInfo.heightPixels);
		float min = Math.min(mBitmapX, mBitmapY);
		if (min > max) {
			scale = (float) max / min;
			mOutputX = (int) (mOX * scale);
			mOutputY = (int) (mOY * scale);
			// A pure scale matrix, passed to the service as its nine values. The service reads the
			// whole source region and writes a JPEG at quality 100, sized to the source times
			// scale.
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);
			float[] matrixV = new float[9];
			matrix.getValues(matrixV);
			try {
				String input = GlobalSandbox.sandbox().getTempRoot()
						.getAbsolutePath()
						+ File.separator
						+ "ts_"
						+ System.currentTimeMillis() + ".jpg";
				bitmapService.transferBitmapFile(INPUT_SRC, input, 0, 0,
						mBitmapX, mBitmapY, matrixV[Matrix.MSCALE_X],
						matrixV[Matrix.MSKEW_X], matrixV[Matrix.MTRANS_X],
						matrixV[Matrix.MSKEW_Y], matrixV[Matrix.MSCALE_Y],
						matrixV[Matrix.MTRANS_Y], matrixV[Matrix.MPERSP_0],
						matrixV[Matrix.MPERSP_1], matrixV[Matrix.MPERSP_2],
						Bitmap.CompressFormat.JPEG.ordinal(), 100,
						(int) (mBitmapX * scale), (int) (mBitmapY * scale));
				mBitmap = BitmapFactory.decodeFile(input);
			} catch (RemoteException e) {
				e.printStackTrace();
				mBitmap = null;
			}
		} else {
			mOutputX = mOX;
			mOutputY = mOY;
			BitmapFactory.Options options = new BitmapFactory.Options();
			mBitmap = BitmapFactory.decodeFile(INPUT_SRC, options);
		}
	}

	private void buildContentView() {
		RelativeLayout rootLayout = new RelativeLayout(this); // root layout.

		// Show toolbar.
		RelativeLayout toolbarRelativeLayout = new RelativeLayout(this);
		// Ids 7777 and 7778 anchor the image view between the top toolbar and the bottom bar
		// through its BELOW and ABOVE rules.
		toolbarRelativeLayout.setId(7777);
		toolbarRelativeLayout.setBackgroundResource(R.drawable.toolbar_bg);
		LayoutParams toolbarParams = new LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				OSUtils.dip2pix(45));
		toolbarParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		toolbarRelativeLayout.setLayoutParams(toolbarParams);

		TextView tvTitle = new TextView(this);
		tvTitle.setTextColor(Color.WHITE);
		tvTitle.setText("图片编辑");
		tvTitle.setTextSize(15);
		LayoutParams titleParams = new LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		tvTitle.setLayoutParams(titleParams);
		toolbarRelativeLayout.addView(tvTitle);

		btnSave = new Button(this);
		LayoutParams saveParams = new LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				OSUtils.dip2pix(36));
		saveParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		saveParams.addRule(RelativeLayout.CENTER_VERTICAL);
		btnSave.setLayoutParams(saveParams);
		btnSave.setText("预览");
		btnSave.setTextSize(14);
		btnSave.setTextColor(Color.WHITE);
		btnSave.setBackgroundResource(R.drawable.toolbar_button);
		toolbarRelativeLayout.addView(btnSave);

		btnDiscard = new Button(this);
		LayoutParams discardParams = new LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				OSUtils.dip2pix(36));
		discardParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		discardParams.addRule(RelativeLayout.CENTER_VERTICAL);
		btnDiscard.setLayoutParams(discardParams);
		btnDiscard.setText("取消");
		btnDiscard.setTextSize(14);
		btnDiscard.setTextColor(Color.WHITE);
		btnDiscard.setBackgroundResource(R.drawable.toolbar_button);
		toolbarRelativeLayout.addView(btnDiscard);

		rootLayout.addView(toolbarRelativeLayout);

		ResolutionUtil ruHelper = new ResolutionUtil();
		RelativeLayout relativeLayout = new RelativeLayout(this);
		relativeLayout.setId(7778);
		LayoutParams paramsTool = new LayoutParams(
				LayoutParams.MATCH_PARENT, OSUtils.dip2pix(60));
		paramsTool.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		relativeLayout.setLayoutParams(paramsTool);
		relativeLayout.setPadding(10, 0, 10, 0);
		relativeLayout.setBackgroundDrawable(new BitmapDrawable(ToolBarWidget.class.getResourceAsStream("toolbar_bg.png")));

		LinearLayout rotateContainer = new LinearLayout(this);
		LayoutParams paramsRotate = new LayoutParams(
				LayoutParams.WRAP_CONTENT, OSUtils.dip2pix(48));
		paramsRotate.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		paramsRotate.addRule(RelativeLayout.CENTER_VERTICAL);
		rotateContainer.setLayoutParams(paramsRotate);
		// 向左旋转
		btnRotate270 = new ImageView(this);
		LinearLayout.LayoutParams paramsLeft = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		paramsLeft.rightMargin = ruHelper.getCompatibleCoordinate(20);
		btnRotate270.setLayoutParams(paramsLeft);
		btnRotate270.setImageBitmap(BitmapFactory.decodeStream(this.getClass()
				.getResourceAsStream("left.png")));
		rotateContainer.addView(btnRotate270);
		//向右旋转
		btnRotate90 = new ImageView(this);
		btnRotate90.setImageBitmap(BitmapFactory.decodeStream(this.getClass()
				.getResourceAsStream("right.png")));
		rotateContainer.addView(btnRotate90);

		relativeLayout.addView(rotateContainer);

		// 原图
		btnAdapt = new ImageView(this);
		btnAdapt.setImageBitmap(BitmapFactory.decodeStream(this.getClass().getResourceAsStream("adaptScreen.png")));
		LayoutParams adaptParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, OSUtils.dip2pix(48));
		adaptParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		adaptParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		btnAdapt.setLayoutParams(adaptParams);
		relativeLayout.addView(btnAdapt);

		// Show images.
		mImageView = new EditImageView2(this);
		LayoutParams paramsImageView = new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);

		paramsImageView.addRule(RelativeLayout.BELOW, 7777);
		paramsImageView.addRule(RelativeLayout.ABOVE, 7778);
		mImageView.setLayoutParams(paramsImageView);
		mImageView.setBackgroundColor(0x55000000);

		rootLayout.addView(mImageView);

		rootLayout.addView(relativeLayout);

		setContentView(rootLayout);

		// BUTTON CLICKING LISENER
		btnDiscard.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		btnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onSaveClicked();
			}
		});

		btnRotate90.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				rotate(90);
			}
		});

		btnRotate270.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				rotate(-90);
			}
		});

		btnAdapt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				adapt();
			}
		});
	}

	/**
	 * Synchronized and guarded by editing, so only one rotation runs until mRunFaceDetection
	 * clears the flag. Example: 0 + (-90) = -90, and (-90 + 360) % 360 = 270.
	 */
	private synchronized void rotate(int degrees) {
		if (editing) {
			return;
		}
		editing = true;
		mBitmap = Util.rotate(mBitmap, degrees);
		rotation = rotation + degrees;
		rotation = (rotation + 360) % 360;
		startFaceDetection();
	}

	/**
	 * Resets the current crop to the largest centered rect of the requested aspect that fits the
	 * whole bitmap. Example: 1000x800 with aspect 1:1 gives 800x800 at x=100, y=0; with no aspect,
	 * the crop covers the full image.
	 */
	private void adapt() {
		int viewWidth = mBitmap.getWidth();
		int viewHeight = mBitmap.getHeight();
		Rect imageRect = new Rect(0, 0, viewWidth, viewHeight);

		// Largest crop of the requested aspect ratio that fits the whole image
		int cropWidth = viewWidth;
		int cropHeight = viewHeight;

		if (mAspectX != 0 && mAspectY != 0) {
			if (mAspectX * viewHeight > mAspectY * viewWidth) {
				cropHeight = (mAspectY * viewWidth) / mAspectX;
			} else
				cropWidth = (mAspectX * viewHeight) / mAspectY;
		}

		int x = (viewWidth - cropWidth) / 2;
		int y = (viewHeight - cropHeight) / 2;

		RectF cropRect = new RectF(x, y, x + cropWidth, y + cropHeight);
		mImageView.mHighlightView.setup(mImageView.getImageMatrix(), imageRect,
				cropRect, false, mAspectX != 0 && mAspectY != 0);
		mImageView.invalidate();
	}

	/**
	 * Clears the old crop and shows mBitmap. A background job then centers the image on the main
	 * thread and runs mRunFaceDetection, which installs the default crop.
	 */
	private void startFaceDetection() {
		if (isFinishing()) {
			return;
		}

		mImageView.mHighlightView = null;
		mImageView.setImageBitmapResetBase(mBitmap, true);

		Util.startBackgroundJob(this, null, "请稍候...", new Runnable() {

			public void run() {
				// The latch holds the background thread until the posted centering has run, so the
				// image matrix read next already reflects the centered image.
				final CountDownLatch latch = new CountDownLatch(1);
				final Bitmap b = mBitmap;
				mHandler.post(new Runnable() {
					public void run() {
						// b was captured from mBitmap just before this post, so the swap only
						// happens if mBitmap was reassigned in between.
						if (b != mBitmap && b != null) {
							mImageView.setImageBitmapResetBase(b, true);
							mBitmap.recycle();
							mBitmap = b;
						}
						if (mImageView.getScale() == 1F) {
							mImageView.center(true, true);
						}
						latch.countDown();
					}
				});
				try {
					latch.await();
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
				mRunFaceDetection.run();
			}
		}, mHandler);
	}

	/**
	 * Ignored while a save is running or before any crop exists.
	 */
	private void onSaveClicked() {
		if (mSaving)
			return;
		if (mCrop == null) {
			return;
		}

		mSaving = true;

		new OutputBitmap().execute((String[]) null);
	}

	/**
	 * Runs on the background job's thread. It reads the image matrix there, then posts the
	 * creation of the crop to the main thread.
	 */
	Runnable mRunFaceDetection = new Runnable() {
		Matrix mImageMatrix;

		private void makeDefault() {
			HighlightView hv = new HighlightView(mImageView);
			final int width = mBitmap.getWidth();
			final int height = mBitmap.getHeight();

			Rect imageRect = new Rect(0, 0, width, height);

			// Start from a square of the shorter side, then fit the aspect ratio
			int cropWidth = Math.min(width, height);
			int cropHeight = cropWidth;

			if (mAspectX != 0 && mAspectY != 0) {
				if (mAspectX * height > mAspectY * width) {
					cropHeight = cropWidth * mAspectY / mAspectX;
				} else {
					cropWidth = cropHeight * mAspectX / mAspectY;
				}
			}

			int x = (width - cropWidth) / 2;
			int y = (height - cropHeight) / 2;

			RectF cropRect = new RectF(x, y, x + cropWidth, y + cropHeight);
			hv.setup(mImageMatrix, imageRect, cropRect, false, mAspectX != 0
					&& mAspectY != 0);
			// The crop cannot be made smaller than the output size in preview pixels.
			hv.minWidth = mOutputX;
			hv.minHeight = mOutputY;
			mImageView.mHighlightView = hv;
		}

		public void run() {
			mImageMatrix = mImageView.getImageMatrix();

			mHandler.post(new Runnable() {
				public void run() {
					makeDefault();
					mImageView.invalidate();
					mCrop = mImageView.mHighlightView;
					mCrop.setFocus(true);
					// Re-enables rotation now that the crop for the current bitmap is in place.
					editing = false;
				}
			});
		}
	};

	private boolean isOrientationChanged() {
		// True for 90 and 270. getWidth and getHeight use it to give the source size after
		// rotation, e.g. 4000x3000 rotated 90 gives width 3000 and height 4000.
		return (rotation % 360 / 90) % 2 != 0;
	}

	private int getHeight() {
		if (isOrientationChanged()) {
			return mBitmapX;
		}
		return mBitmapY;
	}

	private int getWidth() {
		if (isOrientationChanged()) {
			return mBitmapY;
		}
		return mBitmapX;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the bindService call in onCreate.
		unbindService(serviceConnection);
	}

	private class OutputBitmap extends AsyncTask<String, Intent, Bitmap> {
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = ProgressDialog.show(EditImage2.this, null, "请稍候...");
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
				dialog = null;
			}
			if (OUTPUT_SRC != null) {
				Intent it = new Intent(EditImage2.this, ViewImage.class);
				startActivityForResult(it, PREVIEW_REQUEST_CODE);
			}
		}

		@Override
		protected Bitmap doInBackground(String... arg) {
			// The crop is in preview pixels of the rotated bitmap. When no output size was
			// requested, no file is written and OUTPUT_SRC keeps its prior value.
			RectF cropRect = new RectF(mCrop.getCropRect());
			if (mOutputX != 0 && mOutputY != 0) {
				if (scale < 1.0f) {
					// Undoes the preview downscale, e.g. with scale 0.5 a left edge of 100 becomes
					// 200.
					cropRect.top = cropRect.top / scale;
					cropRect.left = cropRect.left / scale;
					cropRect.bottom = cropRect.bottom / scale;
					cropRect.right = cropRect.right / scale;
				}
				if (rotation != 0) {
					Matrix mMatrix = new Matrix();
					int mBitmapRotation = rotation % 360;
					if (mBitmapRotation % 360 != 0) {
						// The forward map moves the source centre to the origin, rotates, then
						// moves it to the rotated image's centre; its inverse maps the crop back
						// into unrotated source pixels. Example: 4000x3000 at 90 sends source
						// (x,y) to (3000-y, x).
						mMatrix.preTranslate(-(mBitmapX / 2), -(mBitmapY / 2));
						mMatrix.postRotate(mBitmapRotation);
						mMatrix.postTranslate(getWidth() / 2, getHeight() / 2);
					}
					Matrix inverseMat = new Matrix();
					mMatrix.invert(inverseMat);
					inverseMat.mapRect(cropRect);
				}

				// sw and sh are unrotated source sizes. The service rotates and then scales, so
				// for 90 and 270 the source width becomes the output height. Example: a 600x800
				// source crop at 90 with a 400x300 output scales by 400/800 and 300/600, both 0.5.
				float sw = cropRect.width();
				float sh = cropRect.height();
				Matrix matrix = new Matrix();
				matrix.postRotate(rotation);
				if (rotation == 90 || rotation == 270) {
					matrix.postScale(mOX / sh, mOY / sw);
				} else {
					matrix.postScale(mOX / sw, mOY / sh);
				}
				float[] matrixV = new float[9];
				matrix.getValues(matrixV);
				try {
					// Each save gets a new timestamped temp file.
					OUTPUT_SRC = GlobalSandbox
							.sandbox()
							.getTempRoot()
							.getAbsolutePath()
							+ File.separator
							+ System.currentTimeMillis() + ".jpg";

					// The service reads the crop region from the original file rather than the
					// preview, so the full source resolution is used.
					bitmapService.transferBitmapFile(INPUT_SRC, OUTPUT_SRC,
							(int) cropRect.left, (int) cropRect.top,
							(int) sw, (int) sh,
							matrixV[Matrix.MSCALE_X], matrixV[Matrix.MSKEW_X],
							matrixV[Matrix.MTRANS_X], matrixV[Matrix.MSKEW_Y],
							matrixV[Matrix.MSCALE_Y], matrixV[Matrix.MTRANS_Y],
							matrixV[Matrix.MPERSP_0], matrixV[Matrix.MPERSP_1],
							matrixV[Matrix.MPERSP_2],
							Bitmap.CompressFormat.JPEG.ordinal(), quality, mOX,
							mOY);
				} catch (RemoteException e) {
					e.printStackTrace();
					OUTPUT_SRC = null;
				}
			}
			return null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only an OK preview result ends the activity; any other result re-enables saving so the
		// user can adjust and try again.
		if (requestCode == PREVIEW_REQUEST_CODE && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		} else
			mSaving = false;
	}

}
