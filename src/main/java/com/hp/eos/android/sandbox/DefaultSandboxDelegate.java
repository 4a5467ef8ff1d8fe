/*
 * Declares the key-value contract every sandbox delegate offers: map-style put, get and remove,
 * listing keys and values, typed lookups of nested lists and maps, a scope id, and links to the
 * global and app sandboxes.
 */
package com.hp.eos.android.sandbox;

import com.hp.eos.android.data.EOSList;
import com.hp.eos.android.data.EOSMap;
import com.hp.eos.android.delegate.Delegate;

public interface DefaultSandboxDelegate extends Delegate {
    String tostring();

    boolean clear();
    Delegate getGlobalSandbox();
    Delegate getAppSandbox();

    boolean put(String key, Object value);
    boolean put_value(String key,Object value);
    Object get(String key);
    boolean remove(String key);
    EOSList values();
    EOSList keys();
    EOSList getList(String key);
    EOSMap getMap(String key);

    String getScopeId();
}
