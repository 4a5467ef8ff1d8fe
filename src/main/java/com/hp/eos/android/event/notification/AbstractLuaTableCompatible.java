/*
 * Lets Lua read and write properties of a Java object by naming convention. index maps a key to a
 * getter and newindex maps it to a one-argument setter. Each tries the "_LUA_"-prefixed name
 * before the plain one, walking from the runtime class up to, but not including, Object. Setter
 * values arriving as Double are narrowed to the parameter's numeric type. Setters marked UIThread,
 * directly or on a directly implemented interface, are posted to the UI thread.
 */
package com.hp.eos.android.event.notification;

import android.util.Log;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.luajava.LuaTableCompatibleIndex;
import com.hp.eos.luajava.LuaTableCompatibleNewIndex;

import java.lang.reflect.Method;

import org.apache.commons.lang.StringUtils;

public class AbstractLuaTableCompatible implements LuaTableCompatibleIndex,
        LuaTableCompatibleNewIndex {
    protected final String TAG = this.getClass().getName();

    @Override
    public boolean newindex(Object key, Object value) {
        // Returns false for non-String or empty keys, and when no matching setter accepts the
        // value.
        if (!(key instanceof String))
            return false;

        String sKey = (String) key;

        if (!StringUtils.isNotEmpty(sKey))
            return false;

        // StringUtils.capitalize upper-cases only the first letter, so key "rect" becomes
        // "setRect", and "_LUA_setRect" is tried first.
        String m = "set" + StringUtils.capitalize(sKey);

        String[] methods = new String[] { "_LUA_" + m, m };

        Class<?> cls = this.getClass();

        do {
            Method[] methodList = cls.getDeclaredMethods();

            // Within one class level the "_LUA_" name beats the plain one, and a subclass beats
            // its superclasses; overloads without exactly one parameter are skipped.
            for (int i = 0; i < 2; i += 1) {
                String methodName = methods[i];

                for (Method mm : methodList) {
                    if (mm.getName().equals(methodName)) {
                        // The search ends at the first setter for which invokeMethod returns true.
                        // That is false only when a Double cannot be narrowed, so a setter that
                        // throws still ends the search.
                        Class<?>[] cc = mm.getParameterTypes();

                        // FIXME: should consider the parameter types
                        if (cc.length == 1
                                && invokeMethod(this, mm, cc[0], value))
                            return true;
                    }
                }
            }

            cls = cls.getSuperclass();
        } while (cls != Object.class);

        return false;
    }

    @Override
    public Object index(Object key) {
        // Non-String and empty keys, and keys with no usable getter, give the IGNORE_VALUE
        // sentinel.
        if (!(key instanceof String))
            return IGNORE_VALUE;

        String sKey = (String) key;

        if (!StringUtils.isNotEmpty(sKey))
            return IGNORE_VALUE;

        String m = "get" + StringUtils.capitalize(sKey);

        String[] methods = new String[] { "_LUA_" + m, m };

        Class<?> cls = this.getClass();

        do {
            Method[] methodList = cls.getDeclaredMethods();

            for (int i = 0; i < 2; i += 1) {
                String methodName = methods[i];

                for (Method mm : methodList) {
                    if (mm.getName().equals(methodName)) {
                        // A getter that throws or needs arguments yields IGNORE_VALUE from
                        // invokeGetMethod, so the search moves on to the next candidate.
                        Object result = invokeGetMethod(this, mm);

                        if (result != IGNORE_VALUE)
                            return result;
                    }
                }
            }

            cls = cls.getSuperclass();
        } while (cls != Object.class);

        return IGNORE_VALUE;
    }

    /**
     * <p>
     * Invoke the method and get the value
     * </p>
     * 
     * @param target
     *            The object which the method is to be called on (<b>
     *            <i>this</i></b> if not specified)
     * @param method
     *            The method to be called
     * @return The object value
     */
    private Object invokeGetMethod(Object target, Method method) {
        try {
            if (method.getReturnType() == void.class)
                Log.e(TAG, String.format(
                        "expect none-void return on get method => \"%s\"",
                        method));

            // setAccessible lets private and protected getters be called.
            method.setAccessible(true);
            return method.invoke(target);
        } catch (Exception e) {
            Log.w(TAG, String.format("Unable to invoke \"%s\"", method), e);

            return IGNORE_VALUE;
        }
    }

    private boolean invokeMethod(final Object target, final Method method,
            Class<?> type, Object value) {
        long start = System.currentTimeMillis();

        // Only Double values are converted, to float, int or long when the parameter accepts that
        // type; for example, 3.7 for an int setter becomes 3. A Double for any other unaccepting
        // type returns false. Other mismatches, such as Boolean for boolean, are left to the
        // unboxing in Method.invoke.
        if (value != null && !type.isAssignableFrom(value.getClass())) {
            final boolean isDouble = (value instanceof Double);

            if (isDouble) {
                if (type.isAssignableFrom(Float.class) ||
                        type.isAssignableFrom(float.class))
                    value = ((Double) value).floatValue();
                else if (type.isAssignableFrom(Integer.class)
                        || type.isAssignableFrom(int.class))
                    value = ((Double) value).intValue();
                else if (type.isAssignableFrom(Long.class)
                        || type.isAssignableFrom(long.class))
                    value = ((Double) value).longValue();
                else
                    return false;
            }
        }

        final Object fvalue = value;

        boolean isUIThread = method.isAnnotationPresent(UIThread.class);

        // Check if the target implements any interface and the interface has
        // UIThread annotation
        if (!isUIThread)
            try {
                // getInterfaces lists only interfaces declared by the runtime class itself;
                // interfaces lacking a matching method throw and are passed over.
                Class<?>[] interfaces = target.getClass().getInterfaces();

                for (Class<?> i : interfaces)
                    try {
                        if (i.getDeclaredMethod(method.getName(),
                                method.getParameterTypes())
                                .isAnnotationPresent(UIThread.class)) {
                            isUIThread = true;
                            break;
                        }
                    } catch (Exception e) {
                        // Ignore the exception
                    }
            } catch (Exception e) {
                e.printStackTrace();
            }

        // Returns true right after posting, before the setter runs; failures on either path are
        // only logged, so the caller still sees success.
        if (isUIThread) {
            CAPManager.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        method.setAccessible(true);
                        method.invoke(target, fvalue);
                    } catch (Exception e) {
                        Log.w(TAG, String.format(
                                "Unable to invoke \"%s\" in UI thread", method),
                                e);
                    }
                }
            });
        } else {
            try {
                method.setAccessible(true);
                method.invoke(target, fvalue);
            } catch (Exception e) {
                Log.w(TAG, String.format(
                        "Unable to invoke \"%s\" in non-UI thread", method), e);
            }
        }

        return true;
    }
}
