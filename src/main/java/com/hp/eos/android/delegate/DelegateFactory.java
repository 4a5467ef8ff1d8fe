/*
 * Wraps a Delegate in a dynamic proxy driven by DelegateProxy. create walks the delegate's class
 * and its superclasses up to Object, registering every directly implemented interface that extends
 * Delegate. If none is found, the proxy implements plain Delegate. A null delegate yields null.
 */
package com.hp.eos.android.delegate;

import java.lang.reflect.Proxy;

public final class DelegateFactory {
    private static final String TAG = DelegateFactory.class.getName();

    public static Delegate create(Delegate delegate) {
        if (delegate == null)
            return null;

        Class<?> targetClass = delegate.getClass();

        DelegateProxy proxy = new DelegateProxy(delegate);
        boolean registered = false;

        do {
            Class<?>[] interfaces = targetClass.getInterfaces();

            for (Class<?> i : interfaces)
                if (Delegate.class.isAssignableFrom(i) && i != Delegate.class) {
                    proxy.register(i);
                    registered = true;
                }

            targetClass = targetClass.getSuperclass();
        } while (targetClass != Object.class && targetClass != null);

        if (!registered)
            proxy.register(Delegate.class);

        return (Delegate) Proxy.newProxyInstance(
                delegate.getClass().getClassLoader(), proxy.getInterfaces(),
                proxy);
    }
}
