/*
 * Static registry of Dao instances keyed by their class, backed by a soft-referenced,
 * reference-counted cache. getAddRef and release adjust an entry's count, and the Provider
 * variants create and store an instance on a miss.
 */
package com.hp.eos.android.cache;

import com.hp.eos.android.database.Dao;

public final class DaoCache {

    private static final WeakReferenceCountCache<Class<? extends Dao>, Dao> cache = new WeakReferenceCountCache<Class<? extends Dao>, Dao>();

    public static <T extends Dao> T get(Class<T> daoKey) {
        return (T) cache.get(daoKey);
    }

    public static <T extends Dao> T getAddRef(Class<T> daoKey) {
        return (T) cache.getAddRef(daoKey);
    }

    public static <T extends Dao> T get(Class<T> daoKey, Provider<T> provider) {
        // The cast through the raw Provider lets a Provider<T> pass where Provider<Dao> is
        // expected; the result is cast back to T unchecked.
        return (T) cache.get(daoKey, (Provider<Dao>) (Provider) provider);
    }

    public static <T extends Dao> T getAddRef(Class<T> daoKey, Provider<T> provider) {
        return (T) cache.getAddRef(daoKey, (Provider<Dao>) (Provider) provider);
    }

    public static <T extends Dao> void put(Class<T> daoKey, T dao) {
        cache.put(daoKey, dao);
    }

    public static <T extends Dao> void release(Class<T> daoKey) {
        cache.release(daoKey);
    }

    public static <T extends Dao> void remove(Class<T> key) {
        cache.remove(key);
    }

}
