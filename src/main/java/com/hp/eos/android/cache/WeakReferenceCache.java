package com.hp.eos.android.cache;

import java.lang.ref.SoftReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Despite the name, values are held through SoftReference. The GC clears them only under memory
 * pressure. The HashMap is not synchronized.
 */
public class WeakReferenceCache<KeyT, ValueT> {

    /** 存储器 */
    private Map<KeyT, SoftReference<ValueT>> storage;

    /** 不带参数的构造函数 */
    public WeakReferenceCache() {
        this.storage = new HashMap<KeyT, SoftReference<ValueT>>(20);
    }

    /**
     * 根据键值获取存储中的对应值，若该项值已被回收，则存储中对应的该键值和值都移除
     *
     * @param key 键值
     * @return 键值对应存储中的值，若被回收则返回 null
     */
    public ValueT get(KeyT key) {
        SoftReference<ValueT> item = storage.get(key);
        if (item == null)
            return null;
        ValueT ret = item.get();
        // Keys whose values have been reclaimed are pruned lazily, only when they are looked up.
        if (ret == null) {
            storage.remove(key);
        }
        return ret;
    }

    /**
     * 向存储中放入指定的键值和值，若值为 null，则将该键值移除
     *
     * @param key 键值
     * @param value 要放入的值
     */
    public void put(KeyT key, ValueT value) {
        // Putting null acts as a removal, so a stored key never maps to a null value on purpose.
        if (value == null) {
            storage.remove(key);
        } else {
            storage.put(key, new SoftReference<ValueT>(value));
        }
    }

    /**
     * 移除指定的键值及对应的值
     *
     * @param key 键值
     */
    public void remove(KeyT key) {
        storage.remove(key);
    }

    /**
     * 判断存储中是否有指定键值及值
     *
     * @param key 键值
     * @return 存在则返回 true
     */
    public boolean contains(KeyT key) {
        // Goes through get, so a key whose value was reclaimed is also removed as a side effect.
        return get(key) != null;
    }

    /**
     * 判断存储中是否有指定值
     *
     * @param value 值
     * @return 存在则返回 true
     */
    public boolean containsValue(ValueT value) {
        // Linear scan that compares with equals. Reclaimed entries are skipped but not removed
        // here.
        Collection<SoftReference<ValueT>> col = storage.values();
        for (SoftReference<ValueT> vs : col) {
            ValueT v = vs.get();
            if ((v != null) && (v.equals(value))) {
                return true;
            }
        }
        return false;
    }
}
