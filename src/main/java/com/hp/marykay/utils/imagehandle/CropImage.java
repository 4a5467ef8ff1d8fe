/*
 * Loads the picture from the intent's file path and shows it in an EditImageView2 above a Save and
 * Discard bar. Once the view is laid out, it places a rectangular, free-ratio HighlightView frame
 * over the picture. Save cuts the frame's bitmap-pixel rectangle out of the full picture and
 * returns it, either in the result intent or by overwriting the source file. Discard and a write
 * failure end with RESULT_CANCELED; a load failure just finishes.
 */
package com.hp.marykay.utils.imagehandle;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Crops the picture given as the intent's file data with a free frame. With the extra
 * "return-data" the result carries the cropped bitmap as extra "data"; otherwise the crop is
 * written back over the file and its uri returned.
 */
public class CropImage extends MonitoredActivity {

	private static final String TAG = "CropImage";

	private EditImageView2 mImageView;
	private Bitmap mBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Uri uri = getIntent().getData();
		// Decoded at full size, because the crop rectangle is later applied to this same bitmap in
		// its own pixels.
		mBitmap = uri == null ? null : BitmapFactory.decodeFile(uri.getPath());
		if (mBitmap == null) {
			Log.e(TAG, "Cannot load bitmap " + uri);
			// No result is set, so the caller receives the default RESULT_CANCELED.
			finish();
			return;
		}
		buildContentView();
		mImageView.setImageBitmapResetBase(mBitmap, true);
		// The frame needs the image matrix, which is known once the view is laid out.
		mImageView.post(new Runnable() {
			@Override
			public void run() {
				int w = mBitmap.getWidth();
				int h = mBitmap.getHeight();
				HighlightView hv = new HighlightView(mImageView);
				hv.setup(mImageView.getImageMatrix(), new Rect(0, 0, w, h),
						new RectF(w / 10f, h / 10f, w * 9 / 10f, h * 9 / 10f), false, false);
				hv.setFocus(true);
				mImageView.mHighlightView = hv;
				mImageView.invalidate();
			}
		});
	}

	private void buildContentView() {
		RelativeLayout root = new RelativeLayout(this);
		LinearLayout buttons = new LinearLayout(this);
		buttons.setId(7779);
		RelativeLayout.LayoutParams buttonsParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		buttonsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		root.addView(buttons, buttonsParams);

		Button save = new Button(this);
		save.setText("Save");
		buttons.addView(save, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		Button discard = new Button(this);
		discard.setText("Discard");
		buttons.addView(discard, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

		mImageView = new EditImageView2(this);
		RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// The shared id places the image view above the button bar, so the two do not overlap.
		imageParams.addRule(RelativeLayout.ABOVE, 7779);
		root.addView(mImageView, imageParams);
		setContentView(root);

		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSave();
			}
		});
		discard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	private void onSave() {
		// Pressing Save before the posted setup has run does nothing.
		if (mImageView.mHighlightView == null) {
			return;
		}
		Rect r = mImageView.mHighlightView.getCropRect();
		// HighlightView keeps the frame inside the bitmap bounds, so this rectangle lies within
		// mBitmap.
		Bitmap cropped = Bitmap.createBitmap(mBitmap, r.left, r.top, r.width(), r.height());
		Intent result = new Intent();
		if (getIntent().getBooleanExtra("return-data", false)) {
			result.putExtra("data", cropped);
		} else {
			try {
				FileOutputStream out = new FileOutputStream(getIntent().getData().getPath());
				// Written as JPEG at quality 100 over the source file, whatever the file's
				// original format.
				cropped.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.close();
			} catch (IOException e) {
				Log.e(TAG, "Cannot save cropped image", e);
				setResult(RESULT_CANCELED);
				finish();
				return;
			}
			result.setData(getIntent().getData());
		}
		setResult(RESULT_OK, result);
		finish();
	}
}
