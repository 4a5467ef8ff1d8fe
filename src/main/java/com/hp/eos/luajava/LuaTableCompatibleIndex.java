package com.hp.eos.luajava;

public interface LuaTableCompatibleIndex {

    /**
     * index에서 이 값이 리턴되면, 값을 전달하지 않습니다.
     */
    public static final Object IGNORE_VALUE = new Object();

    /**
     * Return IGNORE_VALUE so that no result is pushed.
     */
    public Object index(final Object key);
}
