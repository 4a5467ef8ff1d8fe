/*
 * Takes writes from LuaJavaAPI.newindex; returning true makes it return 1.
 */
package com.hp.eos.luajava;

public interface LuaTableCompatibleNewIndex {
	public boolean newindex(final Object key, final Object value);
}
