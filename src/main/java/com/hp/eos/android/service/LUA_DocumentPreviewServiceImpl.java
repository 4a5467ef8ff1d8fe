/*
 * A singleton service for Lua. The Lua state set through setCurrentState is how open finds the
 * calling app's sandbox. open first treats the path as a plain file, then asks that sandbox to
 * resolve it. It then builds a view intent with the mime type taken from the file name. On Android
 * N and later the file is sent as a content URI with read permission granted; before that it is
 * sent as a file URI.
 */
package com.hp.eos.android.service;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;
import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.utils.MimeTypeUtils;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.luajava.LuaState;
import com.hp.eos.luajava.LuaTableCompatibleState;

import java.io.File;

/**
 * Shows a document in the phone's document viewer: open(path) hands the file to the ACTION_VIEW
 * intent with its mime type, through the app's FileProvider.
 */
public class LUA_DocumentPreviewServiceImpl extends AbstractLuaTableCompatible implements IService, LuaTableCompatibleState {

	private Context context;
	private LuaState state;

	public LUA_DocumentPreviewServiceImpl(Context context) {
		this.context = context;
	}

	@Override
	public void setCurrentState(LuaState state) {
		this.state = state;
	}

	/**
	 * path is a file path or a sandbox location (app://, data:// or a path inside the app).
	 * Returns false when the file is missing or no viewer takes the intent.
	 */
	public boolean open(String path) {
		if (path == null) {
			return false;
		}
		AppSandbox sandbox = OSUtils.getSandbox(state);
		File file = new File(path);
		// A path that exists as given is used directly, without the sandbox. When there is no
		// sandbox, only plain paths can work.
		if (!file.exists() && sandbox != null) {
			file = sandbox.resolveFile(path);
		}
		if (file == null || !file.exists()) {
			return false;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri uri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// The authority is the package name plus the configured fileprovider suffix. It must
			// match a declared provider, or getUriForFile throws.
			uri = FileProvider.getUriForFile(context, context.getPackageName() + "."
					+ sandbox.getGlobalSandbox().getConfig().getFileprovider(), file);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			uri = Uri.fromFile(file);
		}
		intent.setDataAndType(uri, MimeTypeUtils.getMimeType(file.getName()));
		try {
			// Launched from the current activity rather than the stored context, so the intent
			// needs no new-task flag.
			CAPManager.getCurrentActivity().startActivity(intent);
		} catch (ActivityNotFoundException e) {
			return false;
		}
		return true;
	}

	@Override
	public boolean singleton() {
		return true;
	}
}
