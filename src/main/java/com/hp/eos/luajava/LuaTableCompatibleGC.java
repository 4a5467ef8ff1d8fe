/*
 * Called by LuaJavaAPI.gc, which pushes nothing and returns 0.
 */
package com.hp.eos.luajava;

public interface LuaTableCompatibleGC {
	public void __gc();
}
