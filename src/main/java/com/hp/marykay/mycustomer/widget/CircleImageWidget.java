/*
 * Lua-facing widget that shows a bitmap in a CircleImageView. The model's source is either a
 * String path, loaded asynchronously through the app sandbox, or a LuaImage holding a bitmap. The
 * unscaled result is kept in originalImage. Whenever the bitmap or the frame changes,
 * updateImageFrame scales it to the current rect and hands the drawable to the view on the main
 * thread. Base64 and LuaImage exports read originalImage, while the selected-image getters read
 * from the view.
 */
package com.hp.marykay.mycustomer.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.image.DrawableLoadListener;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.utils.BitmapUtils;
import com.hp.eos.android.utils.ColorUtils;
import com.hp.eos.android.utils.RealtimeDrawable;
import com.hp.eos.android.widget.AbstractUIWidget;
import com.hp.marykay.mycustomer.model.CircleImageModel;
import com.hp.marykay.mycustomer.view.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;

public class CircleImageWidget extends AbstractUIWidget<CircleImageModel>
        implements CircleImageWidgetDelegate {

    protected static final String TAG = "CircleImageWidget";

    private CircleImageView imageView;
    /**
     * Unscaled bitmap as last loaded; it is null until a load succeeds. It is the source for
     * scaling, getImage, base64 export and _LUA_getImage.
     */
    private Bitmap originalImage;

    public CircleImageWidget(CircleImageModel model, PageSandbox pageSandbox) {
        super(model, pageSandbox);
    }

    @Override
    protected void onCreateView(Context context) {

        // Each optional model property is applied only when set; alpha and offsets are truncated
        // to int. reload runs last so that the image lands in a configured view.
        imageView = new CircleImageView(context);
        if(model.getBorderWidth()!=null) {
            imageView.setBorderWidth(model.getBorderWidth().getValue(0, 0));
        }
        if(model.getMaskWidth()!=null) {
            imageView.setMaskWidth(model.getMaskWidth().getValue(0, 0));
        }
        if(model.getMaskColor()!=null)
        {
            imageView.setMashColor(ColorUtils.getColorFromObject(model.getMaskColor(), 1, Color.BLACK));
        }
        if(model.getMaskAlpha()!=null) {
            imageView.setMaskAlpha((int)(model.getMaskAlpha().getValue(0, 0)));
        }
        if(model.getOffsetX()!=null) {
            imageView.setOffsetX((int) (model.getOffsetX().getValue(0, 0)));
        }
        if(model.getOffsetY()!=null) {
            imageView.setOffsetY((int) (model.getOffsetY().getValue(0, 0)));
        }
        reload();
    }

    @Override
    public View innerView() {
        return imageView;
    }

    @Override
    public void reload() {
        // A null or empty-string source returns at once and leaves any current image in place.
        Object src = model.getSrc();
        if (src == null) {
            return;
        }

        if (src instanceof String) {
            String imagePath = (String) src;
            if (StringUtils.isEmpty(imagePath)) {
                return;
            }

            // The load is asynchronous; on failure nothing changes.
            pageSandbox.getAppSandbox().loadImage(imagePath, new DrawableLoadListener() {
                @Override
                public void onSucceed(RealtimeDrawable realtimeDrawable) {
                    Bitmap bitmap = realtimeDrawable.getBitmap();
                    reloadImage(bitmap);
                }

                @Override
                public void onFailed() {
                }
            });

        } else if (src instanceof LuaImage) {
            // A LuaImage with no bitmap is ignored.
            LuaImage luaImage = (LuaImage) src;
            Bitmap bitmap = luaImage.getImage();
            if (bitmap != null) {
                reloadImage(bitmap);
            }
        }

    }

    /**
     * Return original bitmap
     */
    @Override
    public Bitmap getImage() {
        return originalImage;
    }


    /**
     * Stores the bitmap and then rescales it; if no frame is known yet, updateImageFrame returns
     * and applyViewFrame draws it later.
     */
    private void reloadImage(Bitmap bitmap) {
        originalImage = bitmap;
        updateImageFrame();
    }

    @Override
    protected void applyViewFrame(View view, ERect rect) {
        super.applyViewFrame(view, rect);
        updateImageFrame();
    }

    private void updateImageFrame() {
        ERect rect = getCurrentRect();
        // Drawing needs both a bitmap and a frame, so whichever of reloadImage or applyViewFrame
        // comes last does the work.
        if (originalImage == null || rect == null) {
            return;
        }

        // Scales to the frame, with width and height truncated to int, using the model's scale
        // mode and the sandbox scale factor.
        final Drawable drawable = BitmapUtils.scaleImage(originalImage, model.getScale(),
                null,
                (int) rect.width,
                (int) rect.height,
                pageSandbox.getAppSandbox().scale);

        // A NaN alpha means the model sets none, so the drawable keeps its own alpha.
        if (!Float.isNaN(model.getAlpha())) {
            drawable.setAlpha(ColorUtils.toNativeAlpha(model.getAlpha()));
        }

        // reloadImage can run from the loader's callback off the main thread, so in that case the
        // drawable is posted to the view.
        if (RuntimeContext.isMainThread()) {
            imageView.setImageDrawable(drawable);
        } else {
            imageView.post(new Runnable() {
                @Override
                public void run() {
                    imageView.setImageDrawable(drawable);
                }
            });
        }

        // pad the view according to the drawable's gravity
        int gravity;
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            gravity = bitmapDrawable.getGravity();
            // A gravity of 0 is replaced by left|top and written back to the drawable.
            if (gravity == 0) {
                bitmapDrawable.setGravity(Gravity.LEFT | Gravity.TOP);
                gravity = Gravity.LEFT | Gravity.TOP;
            }
        } else {
            gravity = Gravity.LEFT | Gravity.TOP;
        }

        int mask = Gravity.HORIZONTAL_GRAVITY_MASK | Gravity.VERTICAL_GRAVITY_MASK;
        if ((gravity & mask) <= 0) {

            int verticalGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;
            int horizontalGravity = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;

            int deltaY = 0;
            if (horizontalGravity == Gravity.TOP) {
                deltaY = Math.max(0, (int) rect.height - originalImage.getHeight());
            }

            int deltaX = 0;
            if (verticalGravity == Gravity.LEFT) {
                deltaX = Math.max(0, (int) rect.width - originalImage.getWidth());
            }

            // Pads right and bottom by the gap between the frame and the unscaled bitmap, never
            // below 0; e.g. a 200x150 frame with a 120x100 bitmap gives 80 right and 50 bottom.
            imageView.setPadding(0, 0, deltaX, deltaY);
        }
    }

    @Override
    public void setDataProvider(Map<?, ?> provider) {
        // The model's data is a key into the provider; a String value becomes the source, and any
        // other value goes to the base handling. When the data is not a String, the provider is
        // ignored.
        if (model.getData() instanceof String) {
            Object objData = provider.get(model.getData());
            if (objData instanceof String) {
                setData((String) objData);
            } else {
                super.setDataProvider(provider);
            }
        }
    }

    @Override
    public void setSrc(Object src) {
        // The model changes at once, while the reload is handed to the UI thread.
        model.setSrc(src);
        RuntimeContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reload();
            }
        });
    }

    @Override
    public void setScale(String scale) {
        // Only stored; it takes effect on the next updateImageFrame, triggered by a frame change
        // or a new bitmap.
        model.setScale(scale);
    }

    /**
     * Image data as base64 string
     */
    @Override
    public String getImageBase64String() {

        String base64String = null;
        Bitmap bitmap = getImage();
        // Returns null when no image is loaded; otherwise JPEG-compresses originalImage and
        // base64-encodes the bytes.
        if (bitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 0, stream);
            byte[] imageData = stream.toByteArray();
            base64String = new String(Base64.encodeBase64(imageData));
        }
        return base64String;
    }

    @Override
    public void setData(Object bindObject) {
        // A String source reloads on the calling thread. A Map reads its "src" and "scale" keys,
        // and entries that are not Strings are skipped.
        if (bindObject instanceof String) {
            model.setSrc((String) bindObject);
            reload();
        } else if (bindObject instanceof Map) {
            Map mapValue = (Map) bindObject;
            Object valueSrc = mapValue.get("src");
            if (valueSrc instanceof String) {
                setSrc(valueSrc.toString());
            }
            Object valueScale = mapValue.get("scale");
            if (valueScale instanceof String) {
                setScale(valueScale.toString());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the shown drawable and recycles the view's mBitmap unless it is already recycled;
        // originalImage is left as is.
        if(imageView!=null){
            imageView.setImageBitmap(null);
            if(imageView.mBitmap!=null){
                if(!imageView.mBitmap.isRecycled()) {
                    imageView.mBitmap.recycle();
                }
            }
        }
    }

    @Override
    public void setImage(LuaImage image) {
        File file = image.getImageFile();
        // A missing or non-regular file is ignored. An OutOfMemoryError while decoding is logged
        // and keeps the current image.
        if (file == null || !file.exists() || !file.isFile()) {
            return;
        }

        try {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            reloadImage(bitmap);
        } catch (OutOfMemoryError error) {
            Log.e(TAG, error.getLocalizedMessage() + " - Unable to load image from: " + file);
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





    @Override
    public LuaImage _LUA_getImage()
    {
        // Returns null when nothing is loaded; otherwise it wraps the unscaled originalImage.
        if(originalImage==null)
        {
            return null;
        }

        return LuaImage.create(originalImage);
    }


    public void setPlaceholder(String placeholder)
    {
        model.setPlaceholder(placeholder);
    }


    @Override
    public String getSelectedImagePath() {
        // Each call asks the view's CreatNewPhoto again; the getter below wraps the same path in a
        // LuaImage.
        return imageView.CreatNewPhoto();
    }


    @Override
    public LuaImage getSelectedImage() {
        return LuaImage.initByPath(imageView.CreatNewPhoto());
    }

    /**
     * Selected image data as base64 string
     */
    @Override
    public String getSelectedImageBase64String() {
        String base64String = null;
        // Uses the view's bitmap instead of originalImage and encodes it the same way as
        // getImageBase64String.
        Bitmap bitmap = imageView.CreatNewPhoto_Bitmap();
        if (bitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 0, stream);
            byte[] imageData = stream.toByteArray();
            base64String = new String(Base64.encodeBase64(imageData));
        }
        return base64String;
    }

    @Override
    public void setRotate(Object rotate) {
        // Lua numbers arrive as Double; the degrees are truncated to a whole number.
        if(rotate instanceof Number) {
            int rotat=((Number) rotate).intValue();
            imageView.setRotate(rotat);
        }
    }

    @Override
    public void reSet() {
        // Delegates to the view's reSet.
        imageView.reSet();
    }
}
