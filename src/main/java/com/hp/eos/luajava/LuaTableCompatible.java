/*
 * Lets a Java object produce a LuaTable form of itself.
 */
package com.hp.eos.luajava;

public interface LuaTableCompatible {
	public LuaTable toLuaTable();
}
