/*
 * Holds drawn bitmaps in an LRU cache keyed by URL. Each entry stores a version in its block's
 * timestamp and counts its bitmap's byte size against the limit, and a lookup with a different
 * version drops that entry.
 */
package com.hp.eos.android.cache;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

/**
 * 实时绘制的{@link Bitmap}的{@link LruCache}缓存
 *
 */
public class BitmapLruCache {

    /** LruCache */
    private final LruCache<String, BitmapBlock> cache;

    /**
     * 构造函数
     * @param maxSize 缓存最大值
     */
    public BitmapLruCache(int maxSize) {
        // sizeOf returns the block's row bytes times height, so maxSize is a byte budget. A bitmap
        // with 400 row bytes and 100 rows counts 40,000 toward it.
        this.cache = new LruCache<String, BitmapBlock>(maxSize) {
            @Override
            protected int sizeOf(String key, BitmapBlock value) {
                return value.size;
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, BitmapBlock oldValue, BitmapBlock newValue) {
                super.entryRemoved(evicted, key, oldValue, newValue);
            }
        };
    }

    /**
     * 清除所有的缓存项
     */
    public void evictAll() {
        cache.evictAll();
    }

    /**
     * 获取可用的缓存图像
     * @param url URL
     * @param version 版本号
     * @return 可用的缓存图像
     */
    public Bitmap get(String url, long version) {
        BitmapBlock block = cache.get(url);
        Bitmap bitmap = null;
        if (block != null) {
            // A version mismatch removes the entry and returns null, so the caller must redraw and
            // put the bitmap again under the new version.
            if (block.getTimestamp() == version) {
                bitmap = block.getBitmap();
            } else {
                cache.remove(url);
            }
        }
        return bitmap;
    }

    /**
     * 将版本化的图像缓存
     * @param url URL
     * @param bitmap bitmap
     * @param version 版本号
     */
    public void put(String url, Bitmap bitmap, long version) {
        // A null bitmap is ignored. Putting the same URL again replaces the earlier block.
        if (bitmap != null) {
            BitmapBlock block = new BitmapBlock(bitmap);
            block.setTimestamp(version);
            cache.put(url, block);
        }
    }
}
