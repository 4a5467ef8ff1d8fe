/*
 * Full-screen activity that shows the bitmap left in Util.INPUT_BITMAP in a touch-rotatable,
 * zoomable view with Crop and Discard buttons. Crop draws the view as currently transformed into a
 * new bitmap, saves it as a JPEG file and opens CropImage on that file. When CropImage returns a
 * bitmap under the "data" extra, it is stored in Util.OUTPUT_BITMAP and this activity finishes
 * with RESULT_OK. Input and output pass through static fields of Util, so the caller must set
 * INPUT_BITMAP before starting this activity and read OUTPUT_BITMAP after it returns.
 */
package com.hp.marykay.utils.imagehandle;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

/**
 * Rotate Image Activity
 */
public class RotateImage extends MonitoredActivity implements View.OnClickListener {
    private RotateImageView mImageView = null;
    private Bitmap mBitmap = null;

    /**
     * Created during construction on the main thread, so runnables posted to it run on the UI
     * thread.
     */
    private final Handler mHandler = new Handler();
    private Button btnCrop;
    private Button btnDiscard;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The layout is built before the input check, so mImageView exists even when the activity
        // closes at once.
        buildContentView();
        // With no input bitmap there is nothing to show, so the activity closes without setting a
        // result.
        if (Util.INPUT_BITMAP == null) {
            finish();
            return;
        }

        if (mBitmap == null) {
            mBitmap = Util.INPUT_BITMAP;
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        startFaceDetection();
    }

    /**
     * Builds the view tree in code: a FrameLayout holding a RelativeLayout in which the image view
     * fills the parent, plus a row with Crop aligned left and Discard aligned right, each 100
     * pixels wide.
     */
    private void buildContentView() {
        //初始化主布局
        FrameLayout mainFrameLayout = new FrameLayout(this);
        RelativeLayout imageLayout = new RelativeLayout(this);
        mainFrameLayout.addView(imageLayout);

        mImageView = new RotateImageView(this);
        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT
        );
        mImageView.setLayoutParams(relativeLayoutParams);
        imageLayout.addView(mImageView);

        RelativeLayout buttonLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams btnLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        btnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        btnLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        buttonLayout.setPadding(10, 0, 10, 0);
        imageLayout.addView(buttonLayout);

        btnCrop = new Button(this);
        RelativeLayout.LayoutParams btnCropParams = new RelativeLayout.LayoutParams(100, RelativeLayout.LayoutParams.WRAP_CONTENT);
        btnCropParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        btnCrop.setLayoutParams(btnCropParams);
        btnCrop.setText("Crop");
        btnCrop.setOnClickListener(this);
        buttonLayout.addView(btnCrop);

        btnDiscard = new Button(this);
        RelativeLayout.LayoutParams btnDiscardParams = new RelativeLayout.LayoutParams(100, RelativeLayout.LayoutParams.WRAP_CONTENT);
        btnDiscardParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        btnDiscard.setLayoutParams(btnDiscardParams);
        btnDiscard.setText("Discard");
        btnDiscard.setOnClickListener(this);
        buttonLayout.addView(btnDiscard);

        setContentView(mainFrameLayout);
    }

    private void startFaceDetection() {
        if (isFinishing()) {
            return;
        }

        mImageView.setImageBitmapResetBase(mBitmap, false);
        // The job captures mBitmap and posts the swap and centering to mHandler. The latch holds
        // the job until that posted work has run, so the job ends only after the view update.
        Util.startBackgroundJob(this, null, "Please wait...", new Runnable() {
            public void run() {
                final CountDownLatch latch = new CountDownLatch(1);
                final Bitmap b = mBitmap;
                mHandler.post(new Runnable() {
                    public void run() {
                        // b was read from mBitmap just before posting, so the swap happens only if
                        // mBitmap was replaced in between; the old bitmap is recycled only after
                        // the view has switched to b.
                        if (b != mBitmap && b != null) {
                            mImageView.setImageBitmapResetBase(b, true);
                            mBitmap.recycle();
                            mBitmap = b;
                        }
                        // Centering happens only when getScale() reports exactly 1.
                        if (mImageView.getScale() == 1F) {
                            mImageView.center(true, true);
                        }
                        latch.countDown();
                    }
                });
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    // An interrupted wait ends the job with an unchecked exception.
                    throw new RuntimeException(e);
                }
            }
        }, mHandler);
    }

    /**
     * Captures the view's on-screen pixels, including any rotation and scale, rather than the
     * source bitmap, so the result has the view's size and RGB_565 drops alpha. The view needs a
     * non-zero size, since Bitmap.createBitmap rejects zero dimensions.
     */
    public void onCrop(View v) {
        Intent intent = new Intent(this, CropImage.class);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", true);
        Bitmap bmp = Bitmap.createBitmap(mImageView.getWidth(), mImageView.getHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bmp);
        mImageView.draw(canvas);

        //以下是保存文件
        try {
            // The same file is overwritten on every crop and becomes the data URI that CropImage
            // receives.
            String filePath = "/sdcard/temp_rotate.jpg";
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath));
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();
            bmp.recycle();
            // The MIME type comes from the "jpg" extension lookup; onActivityResult treats every
            // request code the same way.
            intent.setDataAndType(Uri.parse("file://" + filePath), MimeTypeMap.getSingleton().getMimeTypeFromExtension("jpg"));
            startActivityForResult(intent, 1);
        } catch (IOException e) {
            // If the write fails, the error is only printed and CropImage is not started, so the
            // user stays on this screen.
            e.printStackTrace();
        }
    }

    public void onDiscard(View v) {
        finish();
    }

    /**
     * Any returned intent is handled the same way, whatever requestCode or resultCode. With no
     * intent this activity stays open; otherwise it finishes, with RESULT_OK only when a "data"
     * bitmap came back.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data == null) return;

        Bundle extras = data.getExtras();
        if (extras != null) {
            Bitmap photo = extras.getParcelable("data");
            if (photo != null) {
                Util.OUTPUT_BITMAP = photo;
                setResult(RESULT_OK);
            } else {
                // A missing bitmap shows an error dialog, and finish() runs straight after without
                // setting a result.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Internal Error");
                builder.setPositiveButton(android.R.string.ok, null);
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        // Both buttons share this listener, so they are told apart by identity.
        if (v == btnCrop) {
            onCrop(v);
        } else if (v == btnDiscard) {
            onDiscard(v);
        }
    }
}
