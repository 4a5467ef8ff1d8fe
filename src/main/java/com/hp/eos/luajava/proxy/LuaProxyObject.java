/*
 * Lets Lua code implement a Java interface by sending every proxy call to a same-named function in
 * a Lua table kept in the registry. Each call locks the shared state and starts a fresh Lua
 * thread. It looks the function up by the Java method name, then by its snake_case form, pushes
 * the arguments and runs the function. Void methods run as a coroutine resume, and all others run
 * through a protected call with one result. The result is shaped into a value the proxy may
 * return, and any Lua failure becomes a LuaErrorException thrown to the Java caller.
 */
package com.hp.eos.luajava.proxy;

import com.hp.eos.android.event.LuaErrorException;
import com.hp.eos.luajava.LuaState;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class LuaProxyObject implements InvocationHandler {
    private final LuaState state;
    /**
     * Integer registry key of the Lua table whose fields hold the implementing functions.
     */
    private final int env;

    public LuaProxyObject(LuaState l, int objIndex) {
        this.state = l;
        this.env = objIndex;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (state != null && state.isValid()) {
            String methodName = method.getName();
            Class<?> returnType = method.getReturnType();
            // Void methods run through resumeForCoroutine and discard any result, while other
            // methods use pcall so exactly one value can be read back.
            boolean runEmpty = returnType == Void.TYPE || returnType == Void.class;
            boolean find_method = false;
            Object rst = null;
            LuaErrorException ex = null;

            // The reference count and lock are held for the whole call and released in reverse
            // order in the finally block, even when an exception escapes.
            this.state.incrRef();
            this.state.lock();
            try {
            System.out.println("invoke newThread " + methodName);
            LuaState co = this.state.newThread();
            // The registry reference taken here is released with LunRef just before the method
            // returns its value or throws its LuaErrorException.
            int oldTab = state.Lref(LuaState.LUA_REGISTRYINDEX);
            // Pushes the implementing table onto the new thread's stack, and talPos keeps its
            // index for both name lookups.
            co.rawGetI(LuaState.LUA_REGISTRYINDEX, env);
            int talPos = co.getTop();
            co.getField(talPos, methodName);
            find_method = co.isFunction(-1);
            if (!find_method) {
                co.pop(1);

                // Fall back to the snake_case form of the method name
                StringBuilder newActName = new StringBuilder();
                for (int i = 0; i < methodName.length(); i++) {
                    char c = methodName.charAt(i);
                    if (Character.isUpperCase(c)) {
                        newActName.append("_");
                        newActName.append(Character.toLowerCase(c));
                    } else {
                        newActName.append(c);
                    }
                }
                co.getField(talPos, newActName.toString());
                find_method = co.isFunction(-1);
                if (!find_method) {
                    co.pop(1);
                }
            }

            if (find_method) {
                // lastTop is the function's own slot, and after pcall the single result replaces
                // the function and its arguments there.
                int lastTop = co.getTop();
                int alen = 0;
                if (args != null) {
                    alen = args.length;

                    for (Object arg : args) {
                        co.pushObject(arg);
                    }
                }

                if (runEmpty) {
                    int ret = co.resumeForCoroutine(this.state, alen);
                    // Any return code above 1 counts as an error, and the message is taken from
                    // the top of the thread's stack.
                    if (ret > 1) {
                        ex = new LuaErrorException(co.toString(-1));
                    }
                } else {
                    int rc = co.pcall(alen, 1, 0);
                    if (rc == 0) {
                        if (co.getTop() >= lastTop) {
                            rst = co.toObject(lastTop);
                        }
                        co.unbindThreadTable();
                    } else {
                        System.err.println("Lua Error: " + co.toString(-1));
                        co.unbindThreadTable();
                        ex = new LuaErrorException(co.toString(-1));
                    }
                }
            } else {
                ex = new LuaErrorException(String.format("Method (%s) Not Found", methodName));
                co.unbindThreadTable();
            }

            // A proxy method with a primitive return type throws NullPointerException when the
            // handler returns null, so a missing result becomes that type's zero value, while
            // boxed and reference types stay null.
            if (rst == null) {
                if(returnType == boolean.class){
                    rst = false;
                }else if(returnType == int.class){
                    rst = 0;
                }else if(returnType == long.class){
                    rst = 0L;
                }else if(returnType == float.class){
                    rst = 0f;
                }else if(returnType == double.class){
                    rst = 0d;
                }else if(returnType == short.class){
                    rst = (short) 0;
                }else if(returnType == byte.class){
                    rst = (byte) 0;
                }else if(returnType == char.class){
                    rst = (char) 0;
                }
            } else if (returnType == String.class && rst != null && !(rst instanceof String)) {
                rst = rst.toString();
            }
            this.state.LunRef(LuaState.LUA_REGISTRYINDEX, oldTab);
            if (ex != null) {
                throw ex;
            }
            return rst;
            } finally {
                this.state.unlock();
                this.state.decrRef();
            }
        } else {
            throw new RuntimeException("state is null or not valid!");
        }
    }

}
