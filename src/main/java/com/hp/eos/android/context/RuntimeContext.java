/*
 * Static shortcuts that forward every call to CAPManager: activity lookups, the most recent global
 * sandbox with its database and config, and the main-thread check or posting to the UI thread.
 */
package com.hp.eos.android.context;

import android.app.Activity;
import android.content.Context;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.conf.SystemConfig;
import com.hp.eos.android.database.SystemDatabase;
import com.hp.eos.android.sandbox.GlobalSandbox;

@Deprecated
public class RuntimeContext {

	public static Activity getCurrentActivity() {
		return CAPManager.getCurrentActivity();
	}

	/**
	 * Returns the same current activity as getCurrentActivity; no separate root activity is
	 * tracked here.
	 */
	public static Activity getRootActivity() {
		return CAPManager.getCurrentActivity();
	}

	/**
	 * The current activity doubles as the Context.
	 */
	public static Context getContext() {
		return CAPManager.getCurrentActivity();
	}

	public static SystemDatabase getSystemDatabase() {
		return CAPManager.getLastGlobalSandbox().getSystemDatabase();
	}

	public static GlobalSandbox getGlobalSandbox() {
		return CAPManager.getLastGlobalSandbox();
	}

	public static boolean runOnUiThread(Runnable action) {
		return CAPManager.runOnUiThread(action);
	}

	public static boolean isMainThread() {
		return CAPManager.isMainThread();
	}

	public static SystemConfig getSystemConfig() {
		return CAPManager.getLastGlobalSandbox().getConfig();
	}
}
