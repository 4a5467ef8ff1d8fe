/*
 * Wraps an androidx LruCache whose entries pair a byte array with a version. sizeOf makes the
 * budget a byte count, so the cache evicts once the summed lengths pass maxSize. get checks the
 * version and drops a stale entry, getStream builds on get, and put replaces whatever was stored
 * under the same path.
 */
package com.hp.eos.android.jni;

import androidx.collection.LruCache;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * LRU cache of versioned memory blocks (file contents), weighed by their byte count. A block is
 * answered only for the version it was stored with; a lookup with another version drops it.
 */
public class CMemoryBlockLruCache {

    private final LruCache<String, Block> cache;

    /**
     * @param maxSize the byte budget
     */
    public CMemoryBlockLruCache(int maxSize) {
        this.cache = new LruCache<String, Block>(maxSize) {
            @Override
            protected int sizeOf(String key, Block value) {
                // An entry weighs its array length, so an empty block weighs 0 and never causes an
                // eviction.
                return value.data.length;
            }
        };
    }

    public void evictAll() {
        cache.evictAll();
    }

    /**
     * @return the block stored under path with that version, or null
     */
    public byte[] get(String path, long version) {
        Block block = cache.get(path);
        if (block == null) {
            return null;
        }
        // A stale block is removed, not kept. For example, after put with version 1, get with 2
        // returns null, and a later get with 1 also returns null.
        if (block.version != version) {
            cache.remove(path);
            return null;
        }
        return block.data;
    }

    /**
     * @return a stream over the block stored under path with that version, or null
     */
    public InputStream getStream(String path, long version) {
        byte[] data = get(path, version);
        // Each call gives a fresh stream with its own position over the cached array.
        return data == null ? null : new ByteArrayInputStream(data);
    }

    /**
     * Stores block under path with its version; a null block is ignored.
     */
    public void put(String path, byte[] block, long version) {
        if (block != null) {
            cache.put(path, new Block(block, version));
        }
    }

    private static final class Block {
        final byte[] data;
        final long version;

        Block(byte[] data, long version) {
            this.data = data;
            this.version = version;
        }
    }
}
