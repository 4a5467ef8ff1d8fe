/*
 * invoke hands its LuaState here, bypassing reflection, and returns this result.
 */
package com.hp.eos.luajava;

public interface LuaJavaClosure {
	public int closeure(LuaState state);
}
