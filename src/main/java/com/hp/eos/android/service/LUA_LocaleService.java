/*
 * Loads key=value strings for the preferred language into a Lua table. onLoad reads the app path
 * and library paths from the Lua registry under the state lock, then calls fillLocale for each
 * library path and last for the app path. Because entries go into one map, app entries overwrite
 * library entries that have the same key. fillLocale picks the best-matching file in each path's
 * "locale" folder and falls back to en.loc.
 */
package com.hp.eos.android.service;

import android.util.Log;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.luajava.LuaState;
import com.hp.eos.luajava.LuaTable;
import com.hp.eos.luajava.LuaTableCompatible;
import com.hp.eos.luajava.LuaTableCompatibleState;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class LUA_LocaleService implements IService, LuaTableCompatible, LuaTableCompatibleState, OnLoad {

	private LuaTable localeTable;

	@Override
	public void setCurrentState(LuaState state) {
		this.state = state;
	}

	private LuaState state;

	@Override
	public LuaTable toLuaTable() {
		return localeTable;
	}

	public void fillLocale(String appPath) {

		File f = new File(appPath);
		File localeRoot = new File(f,"locale");
		File[] files = localeRoot.listFiles();
		File targetFile = null;
		AppSandbox lastSandbox = OSUtils.getSandbox(state);
		// The language comes from the global sandbox of this state's sandbox, or from the last
		// global sandbox when the state has none.
		String preferredLanguage = lastSandbox == null ? CAPManager.getLastGlobalSandbox().preferredLanguage() : lastSandbox.getGlobalSandbox().preferredLanguage();

		ArrayList<String> strings = new ArrayList<String>(Arrays.asList(preferredLanguage.split("_")));

		// Tries shorter and shorter tags: for "zh_CN_Hans" it looks for zh_CN_Hans, then zh_CN,
		// then zh. Names are compared case-insensitively, so zh_cn.loc matches zh_CN.
		while(targetFile == null && strings.size() > 0 ) {
			StringBuilder builder = new StringBuilder(strings.get(0));
			for (int i = 1; i < strings.size(); i++) {
				builder.append("_");
				builder.append(strings.get(i));
			}

			if (files != null) {
				for (File file : files) {
					String fileName = file.getName();
					if (fileName.contains(".")) {
						// Only the last extension is stripped, so "a.b.loc" is compared as "a.b".
						fileName = file.getName().substring(0, file.getName().lastIndexOf("."));
					}
					if (fileName.equalsIgnoreCase(builder.toString())) {
						targetFile = file;
						break;
					}
				}
			}
			strings.remove(strings.size() - 1);
		}
		// If en.loc is also absent, a warning is logged and this path adds nothing.
		if (targetFile == null) {
			targetFile = new File(localeRoot, "en.loc");
		}

		if(!targetFile.exists()){
			Log.w("LocaleService","not found en.loc");
			return ;
		}

		BufferedReader reader = null;
		FileReader fileReader = null;
		try {

			fileReader = new FileReader(targetFile);

			reader = new BufferedReader(fileReader);

			String line;
			while((line = reader.readLine()) != null) {
				line = line.trim();
				// Splitting is at the first '=', so "k=a=b" gives value "a=b"; lines without '='
				// are ignored. Only the whole line is trimmed, so "k = v" keeps the spaces around
				// '=' in key and value.
				if (line.startsWith("#") || line.length() == 0) {
					continue;
				}
				int i = line.indexOf('=');
				if (i >= 0) {
					String key = line.substring(0, i);
					String value = line.substring(i + 1);
					localeTable.map.put(key, value);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(reader);
			IOUtils.closeQuietly(fileReader);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onLoad() {
		localeTable = new LuaTable();
		// Without a state from setCurrentState, the table stays empty.
		if (state != null) {
			state.lock();

			state.getField(LuaState.LUA_REGISTRYINDEX, "appPath");
			String appPath = state.toString(-1);
			// Each value is popped after reading so the Lua stack is balanced before unlock; the
			// file reading happens after the lock is released.
			state.pop(1);

			state.getField(LuaState.LUA_REGISTRYINDEX, "libraryPaths");
			List<String> libraryPaths = (List<String>) state.toObject(-1);
			state.pop(1);

			state.unlock();

			if (libraryPaths != null) {
				for (String libraryPath : libraryPaths) {
					fillLocale(libraryPath);
				}
			}

			fillLocale(appPath);
		}
	}

	@Override
	public boolean singleton() {
		return false;
	}
}
