/*
 * Wraps a Lua object, addressed by its registry slot, in a JDK dynamic proxy for the given
 * interface, and refuses a null or invalid state.
 */
package com.hp.eos.luajava.proxy;

import com.hp.eos.luajava.LuaState;

import java.lang.reflect.Proxy;

public class LuaProxyBuilder {

    public static Object buildProxy(Class<?> cls, LuaState l, int objIndex) {
        if (l != null && l.isValid()) {
            return Proxy.newProxyInstance(cls.getClassLoader(),
                    new Class[]{cls}, new LuaProxyObject(l, objIndex));
        } else {
            throw new RuntimeException("state is null or not valid!");
        }
    }
}
