/*
 * Draws an image that can stay on disk until it is drawn, instead of being held in memory. Each
 * constructor builds a RealtimeState holding a bitmap or a file, plus the image's intrinsic size.
 * getBitmap returns the held bitmap, or else looks up or decodes the file through an LRU cache
 * shared by every drawable of the same sandbox. draw either stretches the bitmap into a
 * gravity-placed rectangle or, once tile modes are set, fills the bounds with a BitmapShader.
 * setGravity, onBoundsChange and setTileModeXY only raise flags, and the next draw acts on them.
 */
package com.hp.eos.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;

import com.hp.eos.android.cache.BitmapLruCache;
import com.hp.eos.android.cache.FileCache;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.sandbox.GlobalSandbox;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.commons.io.IOUtils;

public class RealtimeDrawable extends Drawable {
    /**
     * Filtering and dithering smooth the bitmap when it is drawn scaled into a rectangle of a
     * different size.
     */
    private static final int DEFAULT_PAINT_FLAGS = Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG;
    /**
     * These are static decode options shared by every instance, used whenever a state carries no
     * options of its own.
     */
    public static final BitmapFactory.Options options = new BitmapFactory.Options();

    static {
        options.inPurgeable = true;
        options.inInputShareable = true;
    }

    /**
     * Maps a sandbox's hashCode to its cache, so all drawables created with one sandbox share a
     * single cache and its size limit.
     */
    public static final HashMap<Integer, BitmapLruCache> bitmpaCaches = new HashMap<Integer, BitmapLruCache>();

    /**
     * Set only through setDestWidth and setDestHeight, and read only in draw when the shader is
     * rebuilt. Both stay 0 until set.
     */
    private int destWidth;
    private int destHeight;

    private BitmapLruCache bitmapCache;
    /**
     * Only stored and returned by its accessors. Nothing in this class reads it.
     */
    private String currentLoadPath;
    GlobalSandbox globalSandbox;

    /**
     * Holds everything newDrawable passes on, so drawables made from one state share its paint,
     * gravity and tile modes. width and height are the intrinsic size used for gravity placement
     * and for getWidth and getHeight.
     */
    private class RealtimeState extends ConstantState {
        private final Bitmap bitmap;
        private final File filePath;
        private int mChangingConfigurations;

        public final int width;
        public final int height;

        public BitmapFactory.Options opt;

        /**
         * Set by setTileModeXY and cleared by draw once the paint's shader matches the current
         * tile modes.
         */
        boolean mRebuildShader;
        int mGravity = Gravity.FILL;
        Paint mPaint = new Paint(DEFAULT_PAINT_FLAGS);
        /**
         * A null mode leaves that axis unset: the shader treats it as CLAMP, and with both null
         * the paint has no shader at all.
         */
        Shader.TileMode mTileModeX = null;
        Shader.TileMode mTileModeY = null;
        int mTargetDensity = DisplayMetrics.DENSITY_DEFAULT;

        /**
         * The size is read at once, so the bitmap must not be null. The public Bitmap constructor
         * checks this before calling here.
         */
        private RealtimeState(Bitmap bit) {
            this.filePath = null;
            this.bitmap = bit;

            this.width = this.bitmap.getWidth();
            this.height = this.bitmap.getHeight();
        }

        /**
         * A non-null options object makes getBitmap use a cache key of the path plus the width.
         * The size comes from the LuaImage, not from decoding.
         */
        private RealtimeState(LuaImage image) {
            if (image.bit != null) {
                this.bitmap = image.getImage();
            } else {
                this.bitmap = null;
            }

            if (image.path != null) {
                this.filePath = new File(image.path);
            } else {
                this.filePath = null;
            }
            this.opt = image.options;
            this.width = image.width;
            this.height = image.height;

            if (this.opt != null) {
                options.inPurgeable = true;
                options.inInputShareable = true;
            }
        }

        /**
         * Decodes only the header (inJustDecodeBounds), so the size is known without allocating
         * pixels. If the stream cannot be read, the exception is printed and the size is whatever
         * the options object holds.
         */
        private RealtimeState(String pathParent, String string) {
            this.filePath = new File(pathParent);
            this.bitmap = null;
            // 获得图片的宽高，并不把图片加载到内存中
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;

            try {
                String path = filePath.getAbsolutePath();
                InputStream stream = BitmapUtils.getStream(path);

                BitmapFactory.decodeStream(stream, null, opt);
                stream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            this.width = opt.outWidth;
            this.height = opt.outHeight;
        }

        /**
         * Same header-only size probe as the path constructor, but for a File.
         */
        private RealtimeState(File f) {
            this.filePath = f;
            this.bitmap = null;

            // 获得图片的宽高，并不把图片加载到内存中
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;

            try {
                String path = filePath.getAbsolutePath();
                InputStream stream = BitmapUtils.getStream(path);

                BitmapFactory.decodeStream(stream, null, opt);
                stream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            this.width = opt.outWidth;
            this.height = opt.outHeight;
        }

        @Override
        public int getChangingConfigurations() {
            return mChangingConfigurations;
        }

        @Override
        public Drawable newDrawable() {
            // Reuses this same state object rather than a copy, and takes the sandbox from the
            // drawable that owns this state.
            return new RealtimeDrawable(this,globalSandbox);
        }
    }

    /**
     * Gravity.apply fills this rectangle when there is no shader; copyBounds fills it when tiling.
     */
    private Rect mDstRect = new Rect();   // Gravity.apply() sets this
    /**
     * Raised on a bounds or gravity change and lowered once draw has recomputed mDstRect.
     */
    private boolean mApplyGravity;
    private RealtimeState mState;

    public RealtimeDrawable(Bitmap bitmap, GlobalSandbox globalSandbox) {
        if (bitmap != null) {
            mState = new RealtimeState(bitmap);
            this.globalSandbox=globalSandbox;
            initBitmapCache(globalSandbox);
        }
    }

    public RealtimeDrawable(LuaImage image, GlobalSandbox globalSandbox) {
        mState = new RealtimeState(image);
        this.globalSandbox=globalSandbox;
        initBitmapCache(globalSandbox);
    }

    private RealtimeDrawable(RealtimeState state, GlobalSandbox globalSandbox) {
        mState = state;
        this.globalSandbox=globalSandbox;
        initBitmapCache(globalSandbox);
    }

    public RealtimeDrawable(File f, GlobalSandbox globalSandbox) {
        mState = new RealtimeState(f);
        this.globalSandbox=globalSandbox;
        initBitmapCache(globalSandbox);
    }

    /**
     * On first use for a sandbox, creates a cache sized by CAPManager.getBitmapCacheSize and
     * registers it, so later drawables of that sandbox reuse it.
     */
    public void initBitmapCache(GlobalSandbox globalSandbox) {
        bitmapCache = bitmpaCaches.get(globalSandbox.hashCode());
        if(bitmapCache == null){
            bitmapCache = new BitmapLruCache(CAPManager.getBitmapCacheSize());
            bitmpaCaches.put(globalSandbox.hashCode(),bitmapCache);
        }
    }

    /**
     * Get the bitmap drawn by this drawable
     */
    public Bitmap getBitmap() {
        // An in-memory bitmap wins unless it has been recycled. In that case the file, if any, is
        // used instead.
        if (mState.bitmap != null && !mState.bitmap.isRecycled()) {
            return mState.bitmap;
        }

        Bitmap drawBit;

        // Without own options, the cache key is the absolute path and decoding uses the shared
        // static options. The modification time is passed along with every get and put.
        if (mState.opt == null && mState.filePath != null) {
            drawBit = bitmapCache.get(mState.filePath.getAbsolutePath(), mState.filePath.lastModified());
            if (drawBit == null || drawBit.isRecycled()) {
                InputStream stream = null;
                try {
                    stream = FileCache.readFileStream(mState.filePath,globalSandbox);
                    if (stream == null) {
                        return null;
                    }
                    // 字节
                    final byte[] byteArray = IOUtils.toByteArray(stream);

                    drawBit = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options);
                    bitmapCache.put(mState.filePath.getAbsolutePath(), drawBit, mState.filePath.lastModified());
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {// 内存不足时清空缓存后重试
                    e.printStackTrace();
                    bitmapCache.evictAll();
                    System.gc();
                    try {
                        stream = FileCache.readFileStream(mState.filePath,globalSandbox);
                        if (stream == null) {
                            return null;
                        }
                        final byte[] byteArray = IOUtils.toByteArray(stream);
                        drawBit = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options);
                        bitmapCache.put(mState.filePath.getAbsolutePath(), drawBit, mState.filePath.lastModified());
                    } catch (Throwable e1) {
                        e1.printStackTrace();
                    }
                } finally {
                    IOUtils.closeQuietly(stream);
                }

                return drawBit;
            }

            return drawBit;
        }

        // Neither a usable bitmap nor a file: nothing to draw.
        if (mState.filePath == null) {
            return null;
        }

        // Appending the width keeps differently-sized decodes of one file apart: "/img/a.png" with
        // width 100 is cached as "/img/a.png100".
        drawBit = bitmapCache.get(mState.filePath.getAbsolutePath() + mState.width, mState.filePath.lastModified());
        if (drawBit == null || drawBit.isRecycled()) {
            InputStream stream = null;
            try {
                stream = FileCache.readFileStream(mState.filePath,globalSandbox);
                if (stream == null) {
                    return null;
                }
                // 字节
                final byte[] byteArray = IOUtils.toByteArray(stream);
                drawBit = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, mState.opt);
                bitmapCache.put(mState.filePath.getAbsolutePath() + mState.width, drawBit, mState.filePath.lastModified());
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {// 内存不足时清空缓存后重试
                e.printStackTrace();
                bitmapCache.evictAll();
                System.gc();
                try {
                    stream = FileCache.readFileStream(mState.filePath,globalSandbox);
                    if (stream == null) {
                        return null;
                    }
                    final byte[] byteArray = IOUtils.toByteArray(stream);
                    drawBit = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, mState.opt);
                    bitmapCache.put(mState.filePath.getAbsolutePath() + mState.width, drawBit, mState.filePath.lastModified());
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            } finally {
                IOUtils.closeQuietly(stream);
            }

            return drawBit;
        }

        return drawBit;
    }

    @Override
    public void draw(Canvas canvas) {
        // The bitmap is fetched on every draw, so a bitmap evicted from the cache is decoded again
        // here.
        final Bitmap bitmap = getBitmap();

        if (bitmap == null) {
            return;
        }

        final RealtimeState state = this.mState;
        // The shader wraps the bitmap fetched in this draw and is rebuilt only after a tile mode
        // change. The tiled area then comes from copyBounds.
        if (state.mRebuildShader) {
            Shader.TileMode tmx = state.mTileModeX;
            Shader.TileMode tmy = state.mTileModeY;

            if (tmx == null && tmy == null) {
                state.mPaint.setShader(null);
            } else {
                state.mPaint.setShader(new BitmapShader(bitmap,
                        tmx == null ? Shader.TileMode.CLAMP : tmx,
                        tmy == null ? Shader.TileMode.CLAMP : tmy));
                mDstRect = new Rect(0, 0, destWidth, destHeight);

            }
            state.mRebuildShader = false;
            copyBounds(mDstRect);
        }

        Paint paint = state.mPaint;
        // No shader means no tiling: the bitmap is scaled into mDstRect. For example, CENTER
        // gravity with a 100x50 image in 0,0,200,200 bounds gives mDstRect 50,75,150,125. The
        // default FILL gravity makes mDstRect equal to the bounds.
        if (paint.getShader() == null) {
            // Gravity places the bitmap's natural size inside the bounds after a bounds or
            // gravity change.
            if (mApplyGravity) {
                // 取得新的位图放置的宽高值，这个值放在mDstRect变量里面
                Gravity.apply(state.mGravity, state.width, state.height,
                        // 获得最新的bounds值，这个bounds值是由setBounds方法设置的
                        getBounds(),
                        // 结果矩形
                        mDstRect);

                mApplyGravity = false;
            }

            // A null source rectangle scales the whole bitmap into mDstRect.
            canvas.drawBitmap(bitmap, null, mDstRect, paint);
            return;
        }

        // When tiling, the filled area is simply the bounds, refreshed after each bounds change.
        if (mApplyGravity) {
            copyBounds(mDstRect);
            mApplyGravity = false;
        }

        // 有了平铺模式，就不会去计算重力位置
        canvas.drawRect(mDstRect, paint);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Only marks the placement as stale. The rectangle itself is recomputed on the next draw.
        mApplyGravity = true;
    }

    @Override
    public int getChangingConfigurations() {
        return super.getChangingConfigurations() | mState.mChangingConfigurations;
    }

    @Override
    public final ConstantState getConstantState() {
        // Records the combined configurations before handing out the shared state.
        mState.mChangingConfigurations = getChangingConfigurations();
        return mState;
    }

    public int getHeight() {
        return mState.height;
    }

    public int getWidth() {
        return mState.width;
    }

    @Override
    public int getOpacity() {
        // Reports UNKNOWN, since whether the image has transparent pixels is not known before
        // decoding.
        return PixelFormat.UNKNOWN;
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha lives on the shared paint, so it applies to every drawable sharing this state.
        if (mState != null) {
            mState.mPaint.setAlpha(alpha);
        }
    }

    public void setDestHeight(int destHeight) {
        this.destHeight = destHeight;
    }

    public void setDestWidth(int destWidth) {
        this.destWidth = destWidth;
    }

    public String getCurrentLoadPath() {
        return currentLoadPath;
    }

    public void setCurrentLoadPath(String currentLoadPath) {
        this.currentLoadPath = currentLoadPath;
    }

    /**
     * Calls are ignored; the paint's color filter is left unchanged.
     */
    @Override
    public void setColorFilter(ColorFilter cf) {

    }

    @Override
    public void setDither(boolean dither) {
        mState.mPaint.setDither(dither);
        invalidateSelf();
    }

    /**
     * Placement is flagged for recomputation only when the gravity actually changes.
     */
    public void setGravity(int gravity) {
        if (mState.mGravity != gravity) {
            mState.mGravity = gravity;
            mApplyGravity = true;
            invalidateSelf();
        }
    }

    /**
     * The shader is only flagged here and is rebuilt on the next draw, after the bitmap is
     * available.
     */
    public void setTileModeXY(Shader.TileMode mTileModeX, Shader.TileMode mTileModeY) {
        final RealtimeState state = mState;
        if (state.mTileModeX != mTileModeX || state.mTileModeY != mTileModeY) {
            state.mTileModeX = mTileModeX;
            state.mTileModeY = mTileModeY;
            state.mRebuildShader = true;
            invalidateSelf();
        }
    }

    /**
     * Keeps the current Y mode.
     */
    public void setTileModeX(Shader.TileMode mode) {
        setTileModeXY(mode, mState.mTileModeY);
    }

    /**
     * Keeps the current X mode.
     */
    public final void setTileModeY(Shader.TileMode mode) {
        setTileModeXY(mState.mTileModeX, mode);
    }
}
