/*
 * Reads a file through the sandbox of the Lua state last passed to setCurrentState and wraps its
 * bytes as LuaData. The sandbox returns either bytes already in memory or a File, which is read
 * whole. A null path or any exception while reading gives null.
 */
package com.hp.eos.android.service;

import com.hp.eos.android.data.LuaData;
import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;
import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.luajava.LuaState;
import com.hp.eos.luajava.LuaTableCompatibleState;

import org.apache.commons.io.FileUtils;

public class LUA_FileService extends AbstractLuaTableCompatible implements
		IService, LuaTableCompatibleState {

	private LuaState state;

	public LuaData load(Object path) {
		if (path == null) {
			return null;
		}

		try {
			AppSandbox.TLoadData loadData = OSUtils.getSandbox(state)
					.readFileByType(path.toString(), false);
			if (loadData.isBytes) {
				return new LuaData(loadData.loadBytes);
			} else {
				return new LuaData(FileUtils.readFileToByteArray(loadData.loadFile));
			}
		} catch (Exception e) {
		}
		return null;
	}

	@Override
	public void setCurrentState(LuaState state) {
		this.state = state;
	}

	@Override
	public boolean singleton() {
		return false;
	}
}
