/*
 * Starts one process-wide shake listener after the sensor permission check succeeds, and on each
 * shake broadcasts a ShakeEvent to every global sandbox. The listener is static, so only a
 * constructor that finds it null starts one. After a shake, the listener stops, delivery runs on a
 * new thread, and listening restarts two seconds later unless stop() has cleared it.
 */
package com.hp.eos.android.service;

import android.content.Context;
import android.os.Handler;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.conf.PermissionHelper;
import com.hp.eos.android.event.ShakeListener;
import com.hp.eos.android.event.notification.ShakeEvent;
import com.hp.eos.android.sandbox.GlobalSandbox;

import java.util.List;

public class ShakeService {
	public static ShakeListener mShakeListener = null;

	public ShakeService(final Context mContext){
		// If permission is denied, no listener is created and the field stays null, so a later
		// constructor asks for permission again.
		if(mShakeListener==null){
			new PermissionHelper().checkPermission(mContext, new PermissionHelper.PermissionHelperListener() {
				@Override
				public void getPermissionSuccess(int requestCode) {
					mShakeListener = new ShakeListener(mContext);
					mShakeListener.setOnShakeListener(new ShakeListener.OnShakeListener() {
						@Override
						public void onShake() {
							// Stopping right away means one shake produces one broadcast during
							// the two-second pause.
							mShakeListener.stop();
							// Delivery to every global sandbox runs on a worker thread rather than
							// the sensor callback, over a copy of the sandboxes taken here.
							final List<GlobalSandbox> sandboxs = CAPManager.snapshotGlobalSandboxes();
							new Thread(){
								public void run() {
									ShakeEvent event = new ShakeEvent("Shake");
									for (GlobalSandbox g : sandboxs){
										if(g!=null){
											g.put("notification_data", android.R.attr.value);
											g.dispatchEvent(event);
										}
									}
								}
							}.start();
							// 2秒后重新开始监听摇一摇
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									// The null check lets stop() during the delay cancel the
									// restart.
									if(mShakeListener!=null){
										mShakeListener.start();
									}
								}
							}, 2000);
						}
					});
				}
				
				@Override
				public void getPermissionFail(int requestCode) {
				}
			}, PermissionHelper.SENSORS.intValue());
		}
	}
	
	/**
	 * Clearing the field lets the next constructor create a new listener.
	 */
	public void stop(){
		if(mShakeListener!=null){
			mShakeListener.stop();
			mShakeListener = null;
		}
	}
}
