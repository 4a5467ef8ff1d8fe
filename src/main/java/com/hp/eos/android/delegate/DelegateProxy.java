/*
 * Routes each call on a delegate proxy to the wrapped target. release() and getTarget() are
 * handled here. Methods annotated UIThread are posted to the UI thread and return a default value,
 * and everything else is invoked on the target directly. After release the target is dropped, so
 * later calls only log and return defaults.
 */
package com.hp.eos.android.delegate;

import android.util.Log;

import com.hp.eos.android.conf.CAPManager;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.reflect.MethodUtils;

class DelegateProxy implements InvocationHandler {
    private static final String TAG = DelegateProxy.class.getSimpleName();

    private static final Method RELEASE_METHOD = MethodUtils
            .getAccessibleMethod(Delegate.class, "release", new Class[0]);

    private static final Method GET_TARGET_METHOD = MethodUtils
            .getAccessibleMethod(Delegate.class, "getTarget", new Class[0]);

    private Delegate target;

    /**
     * Filled by register before DelegateFactory builds the proxy; registering afterwards does not
     * change the proxy's interfaces.
     */
    private List<Class<?>> interfaces;

    public DelegateProxy(Delegate target) {
        this.target = target;
        this.interfaces = new ArrayList<Class<?>>();
    }

    public void register(Class<?> cls) {
        this.interfaces.add(cls);
    }

    public Class<?>[] getInterfaces() {
        return this.interfaces
                .toArray(new Class<?>[this.interfaces.size()]);
    }

    @Override
    public Object invoke(Object proxy, final Method theMethod,
            final Object[] theArgs) throws Throwable {
        try {
            // After release every call, including toString, hashCode and equals, returns its
            // default: null, 0 and false respectively.
            if (this.target == null) {
                Log.w(TAG, String.format(
                        "Unable to invoke %s on released proxy.",
                        theMethod.getName()));
                return defaultValue(theMethod);
            }

            // Method.equals matches only when the call resolves to Delegate's own release
            // declaration.
            if (theMethod.equals(RELEASE_METHOD)) {
                release();

                return defaultValue(theMethod);
            } else if (theMethod.equals(GET_TARGET_METHOD)) {
                return this.target;
            } else if (theMethod.isAnnotationPresent(UIThread.class)) {
                // The proxy passes the interface's Method, so the UIThread annotation must sit on
                // the interface declaration. The caller does not wait: it gets defaultValue at
                // once, and the real result or exception is only logged.
                CAPManager.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Object result = theMethod.invoke(
                                    DelegateProxy.this.target,
                                    theArgs);
                            if (theMethod.getReturnType() != void.class)
                                Log.w(TAG, String.format(
                                        "Run \"%s\" in UI thread, and get: %s",
                                        theMethod,
                                        result));
                        } catch (Exception e) {
                            Log.w(TAG, e);
                        }
                    }
                });

                return defaultValue(theMethod);
            } else {
                return theMethod.invoke(target, theArgs);
            }
        } catch (Throwable e) {
            Log.w(TAG, e);

            // Failures are logged and rethrown; reflective failures are unwrapped so callers
            // see the target's own exception.
            if (e instanceof InvocationTargetException)
                throw ((InvocationTargetException) e).getTargetException();
            throw e;
        }
    }

    /**
     * Defaults: null for void and objects, false for boolean; other primitives get their
     * zero value.
     */
    private Object defaultValue(Method method) {
        Class<?> cls = method.getReturnType();

        if (cls.isPrimitive()) {
            if (cls.equals(void.class))
                return null;
            else if (cls.equals(boolean.class))
                return false;
            else
                try {
                    // A one-element primitive array holds that type's zero value, so int gives
                    // Integer 0, double gives 0.0 and char gives the null character.
                    return Array.get(Array.newInstance(cls, 1), 0);
                } catch (ClassCastException e) {
                    Log.e(TAG, "Unable to generate the default value for "
                            + cls);
                    throw e;
                }
        } else
            return null;
    }

    /**
     * Calls the target's own release first; if that throws, the fields stay set and the exception
     * returns to the caller through invoke.
     */
    private synchronized void release() {
        target.release();

        interfaces.clear();
        interfaces = null;
        target = null;
    }
}
