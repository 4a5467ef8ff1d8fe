package com.hp.eos.android.cache;

/**
 * 可以根据具体的对象构造函数生成指定对象
 *
 * @param <T> T
 */
public interface Provider<T> {

    /**
     * 根据不同的具体实现生成对应对象
     *
     * @return T
     */
    T get();
}
