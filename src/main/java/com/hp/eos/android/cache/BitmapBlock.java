package com.hp.eos.android.cache;

import android.graphics.Bitmap;

/**
 * {@link Bitmap} 块，封装{@link Bitmap} 和时间戳
 * 
 */
public class BitmapBlock {

    /** 位图 */
    private final Bitmap bitmap;

    /** 缓存时间戳 */
    private long timestamp;

    /**
     * 获取Bitmap
     * @return Bitmap
     */
    public Bitmap getBitmap() {
        // Returns the stored instance itself, so callers share the bitmap held in the cache.
        return bitmap;
    }

    /**
     * 获取缓存时间戳
     * @return 缓存时间戳
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * 设置缓存时间戳
     * @param timestamp 缓存时间戳
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /** 位图的尺寸 */
    public final int size;

    public BitmapBlock(Bitmap bitmap) {
        this.bitmap = bitmap;
        // Byte count used as the LRU weight. Example: 400 row bytes times 100 rows gives 40000.
        this.size = bitmap.getRowBytes() * bitmap.getHeight();
    }
}
