package com.hp.eos.android.service;

import android.graphics.BitmapFactory;
import android.util.Log;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.conf.PermissionHelper;
import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.sandbox.DefaultSandbox;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.luajava.LuaState;
import com.hp.eos.luajava.LuaTableCompatibleState;

import java.io.File;

/**
 * Loads images for Lua; paths starting with "/" wait for storage permission before loading.
 */
public class LUA_ImageServiceImpl implements IService, LuaTableCompatibleState {

	private DefaultSandbox defaultSandbox;
	private LuaState state;

	public LuaImage _COROUTINE_load(final Object path) {
		if (path == null) {
			return null;
		}
		// Per call, so concurrent loads on this singleton each wait for and return their own image.
		// needWait is set before the permission request so a synchronous success callback clears
		// it and the wait below is skipped.
		final boolean[] needWait = {true};
		final LuaImage[] luaImage = {null};
		final AppSandbox.TLoadData loadData = OSUtils.getSandbox(state).readFileByType(path.toString(),false);

		if(loadData.isBytes){
			return LuaImage.create(BitmapFactory.decodeByteArray(loadData.loadBytes,0,loadData.loadBytes.length));
		}
		if(path.toString().startsWith("/")) {
			PermissionHelper str = new PermissionHelper();
			str.checkPermission(CAPManager.getCurrentActivity(), new PermissionHelper.PermissionHelperListener() {
				@Override
				public void getPermissionSuccess(int requestCode) {
					File loadFile = loadData.loadFile;
					// If the file is missing the raw path is still passed on, so initByPath
					// receives it and only a log line marks the miss.
					String absolutePath = "" + path;
					if (loadFile != null && loadFile.exists()) {
						absolutePath = loadFile.getAbsolutePath();
					}else {
						Log.e("ImageService","Image nofound");
					}
					luaImage[0] = LuaImage.initByPath(absolutePath);
					needWait[0] = false;
					synchronized (LUA_ImageServiceImpl.this) {
						LUA_ImageServiceImpl.this.notifyAll();
					}
				}

				@Override
				public void getPermissionFail(int requestCode) {
					luaImage[0] = null;
					synchronized (LUA_ImageServiceImpl.this) {
						needWait[0] = false;
						LUA_ImageServiceImpl.this.notifyAll();
					}
				}
			}, PermissionHelper.STORAGE);

			// Blocks the calling coroutine thread until its own callback has run; both callbacks
			// lock this instance and call notifyAll, which wakes every waiting load.
			synchronized (this){
				while (needWait[0]){
					try {
						wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}else{
			File loadFile = loadData.loadFile;
			String absolutePath = "" + path;
			if (loadFile != null && loadFile.exists()) {
				absolutePath = loadFile.getAbsolutePath();
			}else {
				Log.e("ImageService","Image nofound");
			}
			luaImage[0] = LuaImage.initByPath(absolutePath);
		}
		return luaImage[0];
	}

	@Override
	public void setCurrentState(LuaState state) {
		this.state = state;
	}

	@Override
	public boolean singleton() {
		return true;
	}

}
