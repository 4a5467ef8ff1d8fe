package com.hp.eos.android.cache;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Soft-referenced values with a per-key use count. An entry leaves when released to zero, when
 * explicitly removed, or when a lookup finds it was collected.
 */
public class WeakReferenceCountCache<KeyT, ValueT> {

    private final Map<KeyT, Item<ValueT>> storage;

    /**
     * 构造函数
     */
    public WeakReferenceCountCache() {
        this.storage = new HashMap<KeyT, Item<ValueT>>();
    }

    public ValueT get(KeyT key) {
        return doGet(key, false);
    }

    public ValueT getAddRef(KeyT key) {
        return doGet(key, true);
    }

    /**
     * 根据键寻找到对应的索引，根据索引寻找到对应的值，若存在且需要，
     * 则增加其计数；若值已被回收，则移除该键
     *
     * @param key 键
     * @param addRef 是否增加计数
     * @return ValueT
     */
    protected ValueT doGet(KeyT key, boolean addRef) {
        Item<ValueT> item = storage.get(key);
        if (item == null) {
            return null;
        }

        // The value may have been collected even while its count is still positive.
        ValueT ret = item.getValue();
        if (ret == null) {
            storage.remove(key);
        } else if (addRef) {
            item.addRef();
        }
        return ret;
    }

    /**
     * 请求相同键的对象
     *
     * @param key 键
     * @param provider 生成对象的提供器
     * @return ValueT
     */
    public ValueT get(KeyT key, Provider<ValueT> provider) {
        ValueT ret = doGet(key, false);
        if (ret == null) {
            // On a miss, the provider's result is stored with a count of 1. A null result removes
            // the key and is returned as null.
            ret = provider.get();
            put(key, ret);
        }
        return ret;
    }

    /**
     * 请求相同键的对象，若存在则增加其计数
     *
     * @param key 键
     * @param provider 生成对象的提供器
     * @return ValueT
     */
    public ValueT getAddRef(KeyT key, Provider<ValueT> provider) {
        // A hit bumps the count. A fresh miss starts at 1 through put, so both paths leave the
        // caller holding one reference.
        ValueT ret = doGet(key, true);
        if (ret == null) {
            ret = provider.get();
            put(key, ret);
        }
        return ret;
    }

    /**
     * 按照键, content 放入 存储器 storage 中。
     * 1、若 content 为空，直接移除该 key
     * 2、若当前不存在 key，则放入 content
     * 3、若当前存在 key，则替换 content
     *
     * @param key 键
     * @param content 放入的值
     */
    public void put(KeyT key, ValueT content) {
        if (content == null) {
            remove(key);
            return;
        }

        Item<ValueT> item = storage.get(key);
        if (item == null) {
            item = new Item<ValueT>(content);
            storage.put(key, item);
        } else {
            // Replacing the value keeps the existing count unchanged.
            item.assign(content);
        }
    }

    /**
     * 判断键是否存在，若存在，将其对应值的 计数器 -1。若发现该键对应的值被移除，则移除 key
     *
     * @param key 键
     */
    public void release(KeyT key) {
        Item<ValueT> item = storage.get(key);
        if (item == null) {
            return;
        }

        // Each release pairs with one reference. Extra releases are harmless once the entry is
        // gone, because the missing key returns early.
        if (item.release() <= 0 || item.getValue() == null)
            storage.remove(key);
    }

    /**
     * 移除指定键及其对应的值
     *
     * @param key 键
     */
    public void remove(KeyT key) {
        storage.remove(key);
    }

    /**
     * 存储对象，增加 统计计数
     *
     * @param <T> T
     */
    final class Item<T> {

        private SoftReference<T> reference;

        private int count;

        public Item(T content) {
            this.reference = new SoftReference<T>(content);
            // Whoever inserts the value holds the first reference.
            this.count = 1;
        }

        public T getValue() {
            return reference.get();
        }

        public void assign(T content) {
            reference = new SoftReference<T>(content);
        }

        public int addRef() {
            return ++count;
        }

        public int release() {
            return --count;
        }
    }
}
