/*
 * Ties a LuaFunction's lifetime to this object. Both clear and __gc call unref on the wrapped
 * function and skip it when it is null.
 */
package com.hp.eos.luajava;

public class LuaFunctionWatcher implements LuaTableCompatibleGC  {
    private final LuaFunction func;
    public LuaFunctionWatcher(LuaFunction func){
        this.func = func;
    }

    public void clear() {
        LuaFunction tempFunc = func;
        if (null != tempFunc) {
            tempFunc.unref();
        }
    }

    @Override
    public void __gc() {
        clear();
    }
}
