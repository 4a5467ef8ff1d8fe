/*
 * Declares registration of Lua functions as status and progress watchers, each returning a
 * LuaFunctionWatcher.
 */
package com.hp.marykay.mycustomer.service;

import com.hp.eos.luajava.LuaFunction;
import com.hp.eos.luajava.LuaFunctionWatcher;

public interface IGenericDownloadInfo {
	
	public LuaFunctionWatcher addStatusWatcher(LuaFunction watcher);
	
	public LuaFunctionWatcher addProgressWatcher(LuaFunction watcher);
}
