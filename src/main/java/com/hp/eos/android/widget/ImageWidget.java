/*
 * Shows an image in an ImageView held inside a FrameLayout container. onCreateView builds both
 * views and calls reloadSRC, which dispatches on the source type. A GIF path goes to Glide, with
 * http sources downloaded to the image cache first; other string paths go through the app sandbox
 * loader with an optional placeholder, and in-memory LuaImage objects or Bitmaps are used
 * directly. Every decoded bitmap passes through reloadImage into originalImage, and
 * updateImageFrame scales it to the current frame; applyViewFrame calls it again when the frame
 * changes. The isload flag keeps a late placeholder from replacing the real image, and onReload
 * reloads only when src or scale differs from the values last applied.
 */
package com.hp.eos.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.android.image.DrawableLoadListener;
import com.hp.eos.android.image.ImageLoader;
import com.hp.eos.android.model.ImageModel;
import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.utils.BitmapUtils;
import com.hp.eos.android.utils.ColorUtils;
import com.hp.eos.android.utils.RealtimeDrawable;
import com.hp.eos.android.view.EOSImageView;
import com.hp.eos.android.view.EOSLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class ImageWidget extends AbstractUIWidget<ImageModel> implements ImageWidgetDelegate {

    protected static final String TAG = ImageWidget.class.getSimpleName();

    /**
     * The unscaled bitmap last delivered; it is the input for scaling, getImage and the Base64
     * export, and a GIF load leaves it unchanged.
     */
    private Bitmap originalImage;
    private ImageView imageView;
    FrameLayout content;
    FrameLayout.LayoutParams layoutparams;
    /**
     * Set when onDraw finds the bitmap recycled, so only one reload starts; updateImageFrame
     * clears it once a new image is applied.
     */
    public boolean isReLoading = false;

    public ImageWidget(ImageModel imageModel, PageSandbox pageSandbox) {
        super(imageModel, pageSandbox);
    }

    @Override
    protected void onCreateView(final Context context) {
        content = new EOSLayout(context);
        // The container accepts taps only when the model sets touchDisabled and it is false;
        // without that setting the container is left non-clickable.
        if (model.isHasTouchDisabled()) {
            content.setClickable(!model.isTouchDisabled());
        } else {
            content.setClickable(false);
        }
        imageView = new EOSImageView(context) {

            @Override
            public void setImageBitmap(Bitmap bm) {
                super.setImageBitmap(bm);
            }

            @Override
            protected void onDraw(Canvas canvas) {
                // Drawing a recycled bitmap fails on Android, so the view is cleared and the
                // source is fetched again instead of drawing.
                if (originalImage != null && originalImage.isRecycled()) {
                    super.setImageBitmap(null);
                    if (!isReLoading) {
                        originalImage = null;
                        isReLoading = true;
                        reloadSRC();
                    }
                } else {
                    super.onDraw(canvas);
                }
            }
        };
        layoutparams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        content.addView(imageView, layoutparams);
        // Needs both views to exist first, since reloadSRC clears and re-adds imageView inside
        // content.
        reloadSRC();

    }

    @Override
    public View innerView() {
        return content;
    }

    @Override
    public void onDestroy() {
        if (imageView != null) {
            imageView.setImageBitmap(null);
            imageView.setBackgroundResource(0);
        }
        if (model.getSrc() instanceof LuaImage) {
            LuaImage luaImage = (LuaImage) model.getSrc();
            // Only an in-memory LuaImage bitmap (no path) that is not yet recycled is recycled
            // here; path-backed images are left alone.
            if (luaImage.path == null && luaImage.bit != null && !luaImage.bit.isRecycled()) {
                luaImage.bit.recycle();
            }
        }
        originalImage = null;
        super.onDestroy();
    }

    private void loadGif(File file) {
        try {
            // Glide loads and animates the file straight into imageView; any failure is printed
            // and the view keeps whatever it showed before.
            Glide.with(imageView.getContext())
                    .asGif()
                    .load(file)
                    .into(imageView);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        Log.d("imagewidget", "------------->load gif");
    }


    /**
     * True once the real image (not the placeholder) has been applied; reset on each reloadSRC so
     * placeholder callbacks can still apply until then.
     */
    boolean isload = false;

    private void reloadSRC() {
        isload = false;
        Object src = model.getSrc();
        // A null source returns before clearing, so the image already shown stays.
        if (src == null) {
            return;
        }
        imageView.setImageBitmap(null);
        // The empty-path case removes imageView from the container, so it is re-added here before
        // any loading.
        if (imageView.getParent() == null) {
            content.addView(imageView, layoutparams);
        }
        if (src instanceof String) {
            String path = (String) src;
            if (StringUtils.isEmpty(path)) {
                content.removeAllViews();
                return;
            }
            if (StringUtils.endsWithIgnoreCase(path, ".gif")) {
                // Matches both http and https; the file is cached in the app's imageCache
                // directory, and the callback is moved to the UI thread before Glide touches the
                // view.
                if (path.startsWith("http")) {
                    ImageLoader.loadFile(path,
                            pageSandbox.getAppSandbox().getDataFile("imageCache"), new ImageLoader.FileCallBack() {
                                @Override
                                public void onLoaded(final File data) {
                                    CAPManager.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadGif(data);
                                        }
                                    });
                                }
                            }, pageSandbox.getGlobalSandbox());
                } else {
                    loadGif(pageSandbox.resolveFile((String) path));
                }
            } else {
                // Removing and re-adding keeps imageView as the single child of the container.
                content.removeAllViews();
                content.addView(imageView, layoutparams);
                File placeholder = pageSandbox.resolveFile(model.getPlaceholder());
                // The placeholder is requested only when its file resolves and isloadImage(path)
                // is false for the real path.
                if (placeholder != null &&
                        !pageSandbox.getAppSandbox().isloadImage(path)) {
                    pageSandbox.getAppSandbox().loadImage(model.getPlaceholder(),
                            new DrawableLoadListener() {
                                @Override
                                public void onSucceed(RealtimeDrawable result) {
                                    if (isload) {
                                        return;
                                    }
                                    // A placeholder result is dropped if the real image already
                                    // arrived or the placeholder path changed while loading.
                                    if (model.getPlaceholder().equals(result.getCurrentLoadPath()))
                                        reloadImage(result.getBitmap());
                                }

                                @Override
                                public void onFailed() {

                                }
                            });
                }
                pageSandbox.getAppSandbox().loadImage(path, new DrawableLoadListener() {

                    @Override
                    public void onSucceed(RealtimeDrawable result) {
                        // A result whose load path no longer equals the current src is dropped, so
                        // a slow earlier request cannot replace a newer source.
                        if (model.getSrc() != null
                                && model.getSrc().equals(result.getCurrentLoadPath())) {
                            isload = true;
                            reloadImage(result.getBitmap());
                        }
                    }

                    @Override
                    public void onFailed() {

                    }
                });
            }

        } else if (src instanceof LuaImage) {
            // For a LuaImage the placeholder is requested whenever its file resolves, with isload
            // as the only guard.
            File placeholder = pageSandbox.resolveFile(model.getPlaceholder());
            if (placeholder != null) {
                pageSandbox.getAppSandbox().loadImage(model.getPlaceholder(),
                        new DrawableLoadListener() {
                            @Override
                            public void onSucceed(RealtimeDrawable result) {
                                if (isload) {
                                    return;
                                }
                                reloadImage(result.getBitmap());

                            }

                            @Override
                            public void onFailed() {

                            }
                        });
            }
            LuaImage luaImage = (LuaImage) src;
            // An in-memory bitmap is applied at once and returns before the asynchronous loader is
            // used.
            if (luaImage.path == null && luaImage.bit != null && !luaImage.bit.isRecycled()) {
                isload = true;
                reloadImage(luaImage.getImage());
                return;
            }
            AppSandbox.loadImage(luaImage, new DrawableLoadListener() {
                @Override
                public void onSucceed(RealtimeDrawable result) {
                    isload = true;
                    reloadImage(result.getBitmap());
                }

                @Override
                public void onFailed() {

                }
            }, pageSandbox.getGlobalSandbox());

        } else if (src instanceof Bitmap) {
            Bitmap bitmap = (Bitmap) src;
            // Recycled bitmaps are skipped, leaving the view cleared.
            if(bitmap!=null&&!bitmap.isRecycled()) {
                reloadImage((Bitmap) src);
            }
        }

    }

    @Override
    public void onReload() {
        boolean changed = false;
        // The identity check is a quick path; ObjectUtils.equals handles null on either side, so
        // two equal but distinct path strings cause no reload. Changed values are copied into
        // stableModel so the next call compares against what was applied.
        if (stableModel.src != model.src
                && !ObjectUtils.equals(stableModel.src, model.src)) {
            stableModel.src = model.src;
            changed = true;
        }
        if (stableModel.scale != model.scale
                && !ObjectUtils.equals(stableModel.scale, model.scale)) {
            stableModel.scale = model.scale;
            changed = true;
        }
        if (changed) {
            reloadSRC();
        }
    }

    @Override
    public Bitmap getImage() {
        return originalImage;
    }

    @Override
    public LuaImage _LUA_getImage() {
        // Returns null while no bitmap is held; otherwise wraps the current unscaled bitmap.
        if (originalImage == null) {
            return null;
        }
        return LuaImage.create(originalImage);
    }

    private void reloadImage(Bitmap bitmap) {
        originalImage = bitmap;
        updateImageFrame();
    }

    /**
     * Any frame change rescales the held bitmap to the new size.
     */
    @Override
    protected void applyViewFrame(View layout, ERect rect) {
        super.applyViewFrame(layout, rect);
        updateImageFrame();
        Object src = model.getSrc();

    }

    private void updateImageFrame() {
        ERect rect = getCurrentRect();
        // Scaling needs a bitmap, a laid-out frame, a sandbox for the scale factor and a live
        // view; otherwise nothing is drawn yet.
        if (originalImage == null || rect == null) return;
        if (pageSandbox == null || pageSandbox.getAppSandbox() == null) return;
        if (imageView == null) return;
        if (isDestory()) return;
        isReLoading = false;
        // The frame size is cut to whole pixels before scaling, and the model's scale mode and the
        // sandbox scale factor decide the resulting drawable.
        final Drawable drawable = BitmapUtils.scaleImageWidget(originalImage, null,
                model.getScale(), (int) rect.width, (int) rect.height,
                pageSandbox.getAppSandbox().scale);
        // NaN alpha means unset, so the drawable keeps its default opacity.
        if (!Float.isNaN(model.getAlpha())) {
            drawable.setAlpha(ColorUtils.toNativeAlpha(model.getAlpha()));
        }
        // The drawable must be set on the main thread; from any other thread it is posted to the
        // view.
        if (CAPManager.isMainThread()) {
            imageView.setImageDrawable(drawable);
        } else {
            imageView.post(new Runnable() {
                @Override
                public void run() {
                    imageView.setImageDrawable(drawable);
                }
            });
        }

        // A BitmapDrawable's gravity decides placement; a gravity of 0 is replaced by top-left and
        // written back to the drawable.
        int gravity = Gravity.TOP | Gravity.LEFT;
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            gravity = bitmapDrawable.getGravity();
            if (gravity == 0) {
                gravity = Gravity.TOP | Gravity.LEFT;
                ((BitmapDrawable) drawable).setGravity(gravity);
            }
        }
        // Gravity.FILL combines both fill bits, so either horizontal or vertical fill stretches
        // the image with FIT_XY.
        if ((gravity & Gravity.FILL) > 0) {
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        } else {
            // Padding confines the image to its own size at top-left: a 200x100 frame with an
            // 80x40 bitmap gets right padding 120 and bottom padding 60. The sizes come from
            // originalImage, not from the scaled drawable.
            int bottom = 0, right = 0;
            if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP) {
                bottom = Math.max(0, (int) rect.height - originalImage.getHeight());
            }
            if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT) {
                right = Math.max(0, (int) rect.width - originalImage.getWidth());
            }
            imageView.setPadding(0, 0, right, bottom);
        }
    }

    @Override
    @UIThread
    public void setSrc(Object src) {
        // The model is updated first, then reload() applies the change.
        model.setSrc(src);
        reload();
    }

    @Override
    @UIThread
    public void setScale(String scale) {
        model.setScale(scale);
        reload();
    }

    @Override
    public String getImageBase64String() {
        // The bitmap is compressed as JPEG at quality 0 and Base64-encoded with commons-codec;
        // returns null while no bitmap is held.
        Bitmap bitmap = getImage();
        String string = null;
        if (bitmap != null) {
            ByteArrayOutputStream bStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 0, bStream);
            byte[] buffer = bStream.toByteArray();
            string = new String(Base64.encodeBase64(buffer));
        }
        return string;
    }

    @Override
    @UIThread
    public void setData(Object data) {
        // Only String and LuaImage values are taken and other types are ignored; unlike setSrc,
        // reload() is not called.
        if (data instanceof String) {
            model.setSrc((String) data);
        } else if (data instanceof LuaImage) {
            model.setSrc(data);
        }

    }

    @Override
    public void setImage(LuaImage image) {

        // The image file must exist and be a regular file, or nothing changes. A content URI for
        // the path is tried first, then the file is decoded directly. Any error is logged and the
        // current image is kept.
        File filePath = image.getImageFile();
        if (filePath == null || !filePath.exists() || !filePath.isFile()) {
            return;
        }
        try {
            Bitmap bitmap;
            Uri contentUri = BitmapUtils.getImageContentUri(CAPManager.getCurrentActivity(), filePath.getAbsolutePath());
            if (contentUri != null) {
                bitmap = BitmapUtils.getBitmapFromUri(CAPManager.getCurrentActivity(), contentUri, null);
            } else {
                FileInputStream fIn = new FileInputStream(new File(filePath.getAbsolutePath()));
                bitmap = BitmapFactory.decodeStream(fIn);
                fIn.close();
            }
            reloadImage(bitmap);
        } catch (Throwable ex) {
            Log.e(TAG, ex.getLocalizedMessage() + " - Unable to load image from: "
                    + filePath);
        }
    }

    @Override
    public void release() {

    }

    @Override
    public Object getSrc() {
        return model.getSrc();

    }

    @Override
    public String getScale() {
        return model.getScale();
    }

    @Override
    public String getPlaceholder() {
        return model.getPlaceholder();

    }

    public void setPlaceholder(String placeholder) {
        model.setPlaceholder(placeholder);

    }

}
