/*
 * Holds at most one recorder, guarded by the object's lock. start resolves the target file and
 * creates its folders. The permission callback then creates and starts a RecMicToMp3 with
 * SAMPLE_RATE and stores the path. stop stops the recorder and returns that path. isRecording is
 * what keeps start from beginning while a recording runs.
 */
package com.hp.eos.android.service;

import com.android.lame.RecMicToMp3;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.conf.PermissionHelper;
import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;
import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.luajava.LuaFunction;
import com.hp.eos.luajava.LuaState;
import com.hp.eos.luajava.LuaTableCompatibleState;

import java.io.File;

/**
 * Records the microphone into an MP3 file. start(path[, fn]) asks for the MICROPHONE permission
 * and starts recording into path (a file path, or a sandbox location such as data://app/a.mp3),
 * then calls fn(true) or fn(false); stop() ends it and returns the file's path.
 */
public class LUA_MP3Service extends AbstractLuaTableCompatible implements IService, LuaTableCompatibleState {

	private static final int SAMPLE_RATE = 8000;

	private LuaState state;
	private RecMicToMp3 recorder;
	private String path;

	@Override
	public void setCurrentState(LuaState state) {
		this.state = state;
	}

	public boolean start(String where, final LuaFunction fn) {
		// A null target or a running recording gives false at once, without asking for permission.
		if (where == null || isRecording()) {
			return false;
		}
		File file = new File(where);
		AppSandbox sandbox = OSUtils.getSandbox(state);
		if (!file.isAbsolute() || where.contains("://")) {
			if (sandbox == null) {
				return false;
			}
			file = sandbox.resolveFile(where);
		}
		if (file == null) {
			return false;
		}
		if (file.getParentFile() != null) {
			// Folders are made before permission is asked, so they exist even when it is denied.
			file.getParentFile().mkdirs();
		}
		// Captured because the callback runs later, after start has already returned true.
		final String filePath = file.getAbsolutePath();
		new PermissionHelper().checkPermission(CAPManager.getCurrentActivity(), new PermissionHelper.PermissionHelperListener() {
			@Override
			public void getPermissionSuccess(int requestCode) {
				synchronized (LUA_MP3Service.this) {
					path = filePath;
					recorder = new RecMicToMp3(filePath, SAMPLE_RATE);
					recorder.start();
				}
				if (fn != null) {
					fn.executeWithoutReturnValue(true);
				}
			}

			@Override
			public void getPermissionFail(int requestCode) {
				if (fn != null) {
					fn.executeWithoutReturnValue(false);
				}
			}
		}, PermissionHelper.MICROPHONE);
		// true only means the request went out; the outcome arrives through fn.
		return true;
	}

	public boolean start(String where) {
		return start(where, null);
	}

	/**
	 * Stops the recording and returns the MP3 file's path, or nil when nothing was recording.
	 */
	public synchronized String stop() {
		if (recorder == null) {
			return null;
		}
		recorder.stop();
		// Cleared so isRecording turns false and a second stop returns nil; the stored path is
		// kept.
		recorder = null;
		return path;
	}

	public synchronized boolean isRecording() {
		return recorder != null && recorder.isRecording();
	}

	@Override
	public boolean singleton() {
		return true;
	}
}
