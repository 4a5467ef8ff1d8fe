/*
 * Decodes image files into bitmaps, either at full size, in a two-byte pixel format, or
 * downsampled to a pixel budget, and keeps a shared path-keyed cache of soft references so
 * repeated loads of one path can reuse a decoded bitmap until memory pressure clears it.
 * loadBitmapWithCache checks IMAGE_CACHE first, then decodes directly or through
 * loadBitmapWithScale, which reads the file bounds and asks computeSampleSize for a shrink factor.
 * The release methods recycle cached bitmaps and drop their entries, so callers must stop drawing
 * any cached bitmap before releasing it. A separate helper captures a view's drawing cache.
 */
package com.hp.marykay.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 涉及到 bitmap 操作的工具类
 */
public final class BitmapUtils {

    private static final String TAG = BitmapUtils.class.getSimpleName ();

    // 碎片图片最大分辨率（单位：pixel）
    private static final int MAX_NUM_PIXELS_THUMBNAIL = 240000;

    /**
     * Soft references let the garbage collector clear a bitmap under memory pressure, so a key can
     * be present while its value reads null; an entry can also wrap null when a scaled decode
     * failed, and loads treat both as a miss.
     */
    public static HashMap<String, SoftReference<Bitmap>> IMAGE_CACHE = new HashMap<String, SoftReference<Bitmap>> ();

    /**
     * 
     * loadImage:加载图片
     * 
     * @param path
     *            图片路径
     * @return 解码后的图片，失败时为 null
     */
    public static Bitmap loadImage(String path) {
        Bitmap bitmap = null;
        FileInputStream fis = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 uses two bytes per pixel and no alpha, half of ARGB_8888, so any transparency in
        // the file is lost.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inPurgeable = true;
        options.inInputShareable = true;

        try {
            fis = new FileInputStream(new File(path));
            bitmap = BitmapFactory.decodeStream(fis, null, options);
        } catch (Exception e) {
            // A missing or unreadable file is only printed and null is returned; undecodable data
            // yields null from decodeStream without reaching this catch.
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bitmap;
    }


    /**
     * 
     * loadBitmapDrawableWithCache:(加载BitmapDrawable并缓存).
     * 
     * @param path
     *            图片路径
     */
    public static BitmapDrawable loadBitmapDrawableWithCache(String path,  Context ctx, boolean scaled) {
        // The Context is only forwarded, and the drawable wraps the cached bitmap itself, so
        // releasing that path's cache recycles the bitmap this drawable draws.
        return new BitmapDrawable(loadBitmapWithCache(path, ctx, scaled));
    }

    /**
     * 
     * loadBitmapWithCache:(加载Bitmap并缓存).
     * 
     * @param path
     *            图片路径
     */
    public static Bitmap loadBitmapWithCache(String path, Context ctx, boolean scaled) {
        InputStream is = null;
        Bitmap bitmap = null;

        try {
            // A hit needs both the key and a live referent; otherwise the path is decoded again
            // and the entry is overwritten.
            if (IMAGE_CACHE.containsKey(path)) {
                bitmap = IMAGE_CACHE.get(path).get();
                if (bitmap != null) {
                    return bitmap;
                }
            }

            if (scaled) {
                bitmap = loadBitmapWithScale(path, ctx);
            } else {
                is = new FileInputStream(new File(path));
                bitmap = BitmapFactory.decodeStream(is);
            }
            // Stores whatever was decoded, null included, so a failed scaled decode leaves an
            // entry that the next call treats as a miss.
            IMAGE_CACHE.put(path, new SoftReference<Bitmap>(bitmap));

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bitmap;
    }

    /**
     * Decodes in two passes, first only the dimensions, then the pixels with a sample size chosen
     * from them; returns null when the bounds cannot be read, when decoding fails, or after
     * running out of memory.
     */
    public static Bitmap loadBitmapWithScale(String path, Context ctx) {
        Bitmap bitmap = null;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            // outWidth and outHeight stay -1 when the header cannot be decoded.
            if (options.mCancel || options.outWidth == -1 || options.outHeight == -1) {
                // bounds could not be decoded
                Log.d("OOM alert!!!", options.mCancel + " " + options.outWidth + options.outHeight);
                return null;
            }

            // record the image size
            int originalWidth = options.outWidth;
            int originalHeight = options.outHeight;

            // Example: 3000x2000 exceeds 2000 on one side, so the budget is 60000 pixels;
            // 6000000/60000 = 100, sqrt gives 10, and computeSampleSize rounds 10 up to 16.
            if (originalWidth <= 2000 && originalHeight <= 2000) {
                options.inSampleSize = BitmapUtils.computeSampleSize(options, -1, MAX_NUM_PIXELS_THUMBNAIL);
            } else {
                options.inSampleSize = BitmapUtils.computeSampleSize(options, -1, MAX_NUM_PIXELS_THUMBNAIL / 4);
            }

            Log.d(TAG, "inSampleSize: " + options.inSampleSize);

            // decode actual bitmap from file
            options.inJustDecodeBounds = false;
            options.inDither = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // Uses the same Options as the bounds pass, so inSampleSize applies now that
            // bounds-only mode is off.
            bitmap = BitmapFactory.decodeFile(path, options);

        } catch (OutOfMemoryError e) {
            Log.d(TAG, "loadBitmapWithScale OOM!!!");
            // The error is swallowed after a collection request, leaving null for the caller.
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * 
     * releaseImageCache:(释放缓存的bitmap).
     * 
     * @param path
     *            图片路径
     */
    public static void releaseImageCache(String path) {
        Bitmap bitmap = null;
        // An unknown path does nothing; otherwise a live bitmap is recycled and the entry is
        // removed either way.
        if (IMAGE_CACHE.containsKey(path)) {
            bitmap = IMAGE_CACHE.get(path).get();
            if (bitmap != null) {
                Log.d(TAG, "recyling " + path);
                bitmap.recycle();
            }
            IMAGE_CACHE.remove(path);
        }
    }

    /**
     * 
     * releaseAllImageCache:(释放所有缓存中的图片).
     */
    public static void releaseAllImageCache() {
        // Recycles each still-reachable bitmap, then empties the map once after iterating rather
        // than removing during it.
        Iterator<?> iter = IMAGE_CACHE.entrySet().iterator();
        while (iter.hasNext()) {
            @SuppressWarnings("unchecked")
            Map.Entry<String, SoftReference<Bitmap>> entry = (Map.Entry<String, SoftReference<Bitmap>>) iter.next();
            SoftReference<Bitmap> sr = entry.getValue();
            if (sr.get() != null) {
                sr.get().recycle();
            }
        }
        IMAGE_CACHE.clear();
    }

    /**
     * Rounds the initial factor up to a power of two when it is at most 8, else up to a multiple
     * of 8: 3 becomes 4, 8 stays 8, 10 becomes 16.
     */
    public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);

        int roundedSize;
        if (initialSize <= 8) {
            roundedSize = 1;
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
        } else {
            roundedSize = (initialSize + 7) / 8 * 8;
        }

        return roundedSize;
    }

    /**
     * lowerBound is the smallest factor keeping the pixel count within maxNumOfPixels, upperBound
     * the largest keeping both sides at least minSideLength (128 when that is -1). Example:
     * 1000x800 with budget 240000 gives ceil(sqrt(800000/240000)) = ceil(1.83) = 2.
     */
    public static int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;

        int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
        int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math.floor(w / minSideLength),
                Math.floor(h / minSideLength));

        if (upperBound < lowerBound) {
            // return the larger one when there is no overlapping zone.
            return lowerBound;
        }

        // With both limits -1 the factor is 1; whenever a side limit is given, upperBound is
        // returned even if a budget is set too.
        if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
            return 1;
        } else if (minSideLength == -1) {
            return lowerBound;
        } else {
            return upperBound;
        }
    }

    /**
     * 
     * takeScreenShot:(当前视图 view 截图).
     * 
     * @param view
     *            目标视图
     */
    public static Bitmap takeScreenShot(View view) {
        Bitmap screenshot = null;

        // get the view's screen shot
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();

        // This is the view's own cache bitmap, not a copy, and caching is left enabled on the
        // view.
        screenshot = view.getDrawingCache();
        return screenshot;
    }

}
