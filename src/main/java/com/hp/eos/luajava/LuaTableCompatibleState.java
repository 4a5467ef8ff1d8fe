/*
 * Gets the active LuaState before a bridged call and null after.
 */
package com.hp.eos.luajava;

public interface LuaTableCompatibleState {
	public void setCurrentState(LuaState state);
}
