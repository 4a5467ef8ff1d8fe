/*
 * Full-screen camera screen built entirely in code: a Preview surface with save, focus and cancel
 * buttons along the bottom and a zoom column on the right. Save autofocuses and then takes a
 * picture, and jpegCallback writes the JPEG bytes to the file path from the launching intent's
 * MediaStore.EXTRA_OUTPUT extra before finishing with RESULT_OK. The inner Preview class owns the
 * camera lifecycle through its surface callbacks: it opens and configures the shared camera field
 * when the surface is created and releases it when the surface is destroyed. Every button handler
 * dereferences that field without a check, so it relies on the surface being alive.
 */
package com.hp.eos.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

@SuppressWarnings("deprecation")
public class CameraActivity extends Activity {
    private static final String TAG = CameraActivity.class.getName();

    /**
     * Shared with Preview: assigned in surfaceCreated and set back to null in surfaceDestroyed or
     * when preview setup throws IOException.
     */
    Camera                                                  camera;
    Preview                                                 preview;

    /**
     * Only logs; it is passed to takePicture together with the raw and JPEG callbacks.
     */
    Camera.ShutterCallback                                  shutterCallback = new Camera.ShutterCallback() {
                                                                                @Override
                                                                                public void onShutter() {
                                                                                    android.util.Log.d(TAG, "onShutter'd");
                                                                                }
                                                                            };

    /**
     * Raw-image callback that only logs; the bytes are discarded.
     */
    Camera.PictureCallback                                  rawCallback     = new Camera.PictureCallback() {
                                                                                @Override
                                                                                public void onPictureTaken(byte[] data, Camera camera) {
                                                                                    android.util.Log.d(TAG, "onPictureTaken - raw");
                                                                                }
                                                                            };

    /**
     * Receives the compressed JPEG; uri.getPath() is used directly as a filesystem path, so the
     * caller must supply a file-scheme Uri in EXTRA_OUTPUT.
     */
    Camera.PictureCallback                                  jpegCallback    = new Camera.PictureCallback() {
                                                                                @Override
                                                                                public void onPictureTaken(byte[] data, Camera camera) {
                                                                                    FileOutputStream outStream = null;
                                                                                    try {
                                                                                        Intent intent = CameraActivity.this.getIntent();
                                                                                        Uri uri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                                                                                        outStream = new FileOutputStream(uri.getPath());
                                                                                        outStream.write(data);
                                                                                        outStream.close();
                                                                                        android.util.Log.d(TAG, "onPictureTaken - wrote bytes: " + data.length);

                                                                                        // No data intent is returned; the caller finds the
                                                                                        // image at the path it supplied itself.
                                                                                        CameraActivity.this.setResult(RESULT_OK, null);
                                                                                        CameraActivity.this.finish();

                                                                                    } catch (FileNotFoundException e) {
                                                                                        e.printStackTrace();
                                                                                    } catch (IOException e) {
                                                                                        // On a write failure the activity neither sets a
                                                                                        // result nor finishes, so the user stays on the
                                                                                        // camera screen.
                                                                                        e.printStackTrace();
                                                                                    }
                                                                                    // Logged on both the success and the failure path.
                                                                                    android.util.Log.d(TAG, "onPictureTaken - jpeg");
                                                                                }
                                                                            };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hide the window title.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Create a RelativeLayout container that will hold a SurfaceView,
        // and set it as the content of our activity.
        RelativeLayout layout = new RelativeLayout(this);
        // requestWindowFeature above must run before setContentView, because window features
        // cannot be requested once content is set.
        setContentView(layout);

        // Create our Preview view and add it to the container.
        preview = new Preview(this);
        // These wrap-content params are temporary; surfaceChanged replaces them with an explicit
        // width and height.
        RelativeLayout.LayoutParams previewParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        layout.addView(preview, previewParam);
        Button saveButton = new Button(this);
        // The label is looked up by resource name at runtime and passed to setText(int), which
        // treats the result as a string resource id.
        saveButton.setText(this.getResources().getIdentifier("camera_save", "string", this.getPackageName()));
        saveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picture is taken inside the focus callback whether or not focusing
                // succeeded.
                camera.autoFocus(new AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        try {
                            // takePicture can throw a RuntimeException, for example when preview
                            // is not running; it is only printed here.
                            camera.takePicture(shutterCallback, rawCallback, jpegCallback);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            }
        });
        Button focusButton = new Button(this);
        focusButton.setText(this.getResources().getIdentifier("camera_focus", "string", this.getPackageName()));
        focusButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                camera.autoFocus(new AutoFocusCallback() {

                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        // After the first focus pass completes, this starts one more autofocus
                        // pass that has no callback.
                        camera.autoFocus(null);
                    }
                });
            }
        });
        Button cancelButton = new Button(this);
        cancelButton.setText(this.getResources().getIdentifier("camera_cancel", "string", this.getPackageName()));
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // No result is set, so the caller receives Activity's default RESULT_CANCELED.
                CameraActivity.this.finish();
            }
        });
        LinearLayout bottomButtons = new LinearLayout(this);
        bottomButtons.setOrientation(LinearLayout.HORIZONTAL);
        // Each bottom button is 100 dp wide after conversion by dip2pix.
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                this.dip2pix(100), LayoutParams.WRAP_CONTENT);
        bottomButtons.addView(saveButton, blp);
        bottomButtons.addView(focusButton, blp);
        bottomButtons.addView(cancelButton, blp);

        RelativeLayout.LayoutParams blp1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // The button row is added after the preview, so it is drawn on top of it, pinned
        // bottom-centre.
        blp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        blp1.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layout.addView(bottomButtons, blp1);

        // add zoom button
        RelativeLayout.LayoutParams zoomlp = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The zoom column sits on the right edge, vertically centred over the preview.
        zoomlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        zoomlp.addRule(RelativeLayout.CENTER_VERTICAL);

        LinearLayout zoomButtons = new LinearLayout(this);
        zoomButtons.setOrientation(LinearLayout.VERTICAL);

        layout.addView(zoomButtons, zoomlp);

        Button zoomInButton = new Button(this);
        zoomInButton.setText("+");
        Button zoomOutButton = new Button(this);
        zoomOutButton.setText("-");
        zoomButtons.addView(zoomInButton, new LinearLayout.LayoutParams(
                this.dip2pix(80), LayoutParams.WRAP_CONTENT));
        zoomButtons.addView(zoomOutButton, new LinearLayout.LayoutParams(
                this.dip2pix(80), LayoutParams.WRAP_CONTENT));

        zoomInButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Steps zoom up by one index, capped at getMaxZoom(); setParameters runs even when
                // the value is already at the cap.
                Camera.Parameters parameters = camera.getParameters();
                if (parameters.getZoom() < parameters.getMaxZoom())
                    parameters.setZoom(parameters.getZoom() + 1);
                camera.setParameters(parameters);
            }
        });
        zoomOutButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Camera.Parameters parameters = camera.getParameters();
                // Steps zoom down by one index, never below 0.
                if (parameters.getZoom() > 0)
                    parameters.setZoom(parameters.getZoom() - 1);
                camera.setParameters(parameters);
            }
        });
    }

    /**
     * Scales by densityDpi / 160 (DENSITY_DEFAULT) and truncates; e.g. 100 dip at 480 dpi gives
     * 100 * 3 = 300 px.
     */
    public int dip2pix(float dip){
        return (int)((dip) * (float) ((float)getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT));
      }

    /**
     * Maps the display rotation to the angle passed to setDisplayOrientation: 0→90, 90→0, 180→270,
     * 270→180; any other value leaves degree at 0.
     */
    public static int getPreviewDegree(Activity activity) {
        // 获得手机的方向
        int rotation = activity.getWindowManager().getDefaultDisplay()
                .getRotation();
        int degree = 0;
        // 根据手机的方向计算相机预览画面应该选择的角度
        switch (rotation) {
            case Surface.ROTATION_0:
                degree = 90;
                break;
            case Surface.ROTATION_90:
                degree = 0;
                break;
            case Surface.ROTATION_180:
                degree = 270;
                break;
            case Surface.ROTATION_270:
                degree = 180;
                break;
        }
        return degree;
    }

    /**
     * SurfaceView whose holder callbacks open, configure, resize and release the camera.
     */
    class Preview extends SurfaceView implements SurfaceHolder.Callback {
        @SuppressWarnings("unused")
        private static final String TAG = "Preview";

        SurfaceHolder               mHolder;

        Preview(Context context) {
            super(context);

            // Install a SurfaceHolder.Callback so we get notified when the
            // underlying surface is created and destroyed.
            mHolder = getHolder();
            mHolder.addCallback(this);
            // Push buffers were required for camera preview on old Android versions; since API 11
            // this setting is ignored.
            mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

            // Fixes the surface buffer to the full screen size in pixels, independent of the
            // view's layout size.
            mHolder.setFixedSize(getResources().getDisplayMetrics().widthPixels,
                                 getResources().getDisplayMetrics().heightPixels);
            mHolder.setKeepScreenOn(true);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // The Surface has been created, acquire the camera and tell it where
            // to draw.
            camera = Camera.open();
            // Camera.open() opens the first back-facing camera; the display must be attached and
            // the orientation set before startPreview.
            try {
                camera.setPreviewDisplay(holder);
                camera.setDisplayOrientation(getPreviewDegree(CameraActivity.this));
                Camera.Parameters cp = camera.getParameters();

                cp.setPictureFormat(ImageFormat.JPEG);
                // 自动场景模式
                List<String> sceneModes = cp.getSupportedSceneModes();
                // getSupportedSceneModes can return null, so auto scene mode is only set when it
                // is listed.
                if (sceneModes != null && sceneModes.contains(Camera.Parameters.SCENE_MODE_AUTO))
                    cp.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);

                List<Camera.Size> sizeList = cp.getSupportedPreviewSizes();
                Camera.Size bestSize = sizeList.get(0);

                // Screen pixels serve as the target; on a 1080x1920 portrait screen the target
                // ratio is 1080/1920 = 0.5625, matching a 1920x1080 preview size.
                bestSize = getBastSize(sizeList,
                                       getResources().getDisplayMetrics().widthPixels,
                                       getResources().getDisplayMetrics().heightPixels);

                cp.setPreviewSize(bestSize.width, bestSize.height);

                // JPEG quality runs from 1 to 100.
                cp.setJpegQuality(80);
                camera.setParameters(cp);
                camera.startPreview();
                // The picture size is chosen with the same rule from the supported picture sizes
                // and applied by a second setParameters after preview has started.
                sizeList = cp.getSupportedPictureSizes();

                bestSize = getBastSize(sizeList,
                                       getResources().getDisplayMetrics().widthPixels,
                                       getResources().getDisplayMetrics().heightPixels);

                cp.setPictureSize(bestSize.width, bestSize.height);
                camera.setParameters(cp);
            } catch (IOException exception) {
                // Release the camera so it is not held after a failed setup; later handlers then
                // see a null camera.
                camera.release();
                camera = null;
                exception.printStackTrace();
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Surface will be destroyed when we return, so release the camera.
            camera.release();
            // Cleared so the next surfaceCreated opens a fresh camera.
            camera = null;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            // Resize the preview to the aspect ratio of the best preview size.
            Camera.Parameters parameters = camera.getParameters();
            List<Camera.Size> sizeList = parameters.getSupportedPreviewSizes();
            Camera.Size bestSize = sizeList.get(0);

            bestSize = getBastSize(sizeList, w, h);
            // Width and height are swapped because the preview is rotated; e.g. w = 1080 with a
            // 1920x1080 size gives a height of 1080 * 1920 / 1080 = 1920.
            double dw = bestSize.height;
            double dh = bestSize.width;

            // New params replace the old ones outright, so the view gets an explicit width of w
            // and the computed height.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w,
                                               (int) ((w) * dh / dw));
            this.setLayoutParams(lp);
        }

        /**
         * Two passes: first only sizes whose ratio is within 0.1 of the target, choosing the
         * height closest to the target height; if none qualify, the closest height among all
         * sizes. A null or empty list gives null, which callers dereference.
         */
        private Camera.Size getBastSize(List<Camera.Size> sizeList, int width,
                int height) {
            if (sizeList == null) {
                return null;
            }
            double ASPECT_TOLERANCE = 0.1;
            double targetRatio = (double) width / height;
            Camera.Size optimalSize = null;
            double minDiff = Double.MAX_VALUE;
            int targetHeight = height;

            // Try to find an size match aspect ratio and size
            for (Camera.Size size : sizeList) {
                // Size height over width is compared with target width over height, so landscape
                // camera sizes are matched against a portrait screen.
                double ratio = (double) size.height / size.width;
                if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
                    continue;
                // Strict less-than keeps the earlier size when two are equally close.
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }

            // Cannot find the one match the aspect ratio, ignore the
            // requirement
            if (optimalSize == null) {
                // Fallback pass ignores aspect ratio entirely.
                minDiff = Double.MAX_VALUE;
                for (Camera.Size size : sizeList) {
                    if (Math.abs(size.height - targetHeight) < minDiff) {
                        optimalSize = size;
                        minDiff = Math.abs(size.height - targetHeight);
                    }
                }
            }
            return optimalSize;
        }

        @Override
        public void draw(Canvas canvas) {
            // Pure delegation; drawing is unchanged from SurfaceView.
            super.draw(canvas);
        }
    }
}
