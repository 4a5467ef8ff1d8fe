/*
 * Keeps an ongoing status-bar notification visible only while the app is not in the foreground.
 * onStartCommand caches the ActivityManager and the package name. It then starts a thread that,
 * once a second, asks isAppOnForeground and either cancels or posts the notification.
 * stopNotification sets the shared isStop flag, which ends the loop after its current sleep. Each
 * onStartCommand call starts another polling thread, and they all read the same flag.
 */
package com.hp.eos.android.deamon;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.List;

public class BackgroundIconService extends Service {
	private boolean isStop;
	private ActivityManager am;
	private String packageName;
	
	/**
	 * Needs am and packageName, which onStartCommand sets. Returns true only when a running
	 * process named exactly like the package reports IMPORTANCE_FOREGROUND; a null process list
	 * counts as background.
	 */
	public boolean isAppOnForeground() {  
	    List<RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();  
	    if (appProcesses == null) {  
                return false;  
            }  
	    for (RunningAppProcessInfo appProcess : appProcesses)   
	    {    
	        if (appProcess.processName.equals(packageName)  
	                    && appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND)  
	        {  
	              
	            return true;  
	         }   
	     }  
	    return false;  
	} 
	

	public void showNotification() {
	        Notification notification;
	        notification = new Notification(getResources().getIdentifier("icon", "drawable",this.getPackageName()), "",System.currentTimeMillis());
	        // FLAG_ONGOING_EVENT keeps the user's clear-all from removing the notification, so
	        // cancelNotification is what takes it away.
	        notification.flags |= Notification.FLAG_ONGOING_EVENT;
	        ((NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE)).notify(getResources().getIdentifier("app_name","string",this.getPackageName()), notification);
	}
	
	public void cancelNotification() {
		NotificationManager notificationManager = (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE); 
		// Must use the same id as showNotification, the resource id of the "app_name" string, or
		// the posted notification is not removed.
		notificationManager.cancel(getResources().getIdentifier("app_name","string",this.getPackageName()));
	}
	  
	public void stopNotification() {
		isStop=true;
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		am = (ActivityManager) getSystemService( Context.ACTIVITY_SERVICE );
		packageName = getPackageName();
		new Thread() {
			public void run() {
				try {
				while(!isStop) {
					Thread.sleep(1000);
					// Foreground cancels the notification keyed by the "app_name" string resource
					// id; background posts one from the "icon" drawable under that id.
					if (isAppOnForeground()) {
						cancelNotification();
					} else {
						showNotification();
					}
				}
				
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
