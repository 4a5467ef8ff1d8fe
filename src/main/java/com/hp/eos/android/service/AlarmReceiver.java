/*
 * Handles three broadcasts: the local-notification alarm, a click on the notification it posts,
 * and boot completion. An alarm posts a notification whose content intent is a click broadcast
 * back to this receiver, then deletes the stored notice by its "id" extra. A click either brings
 * the app forward or launches it; when a live activity exists, it also sends a
 * PushNotificationEvent to the global sandboxes. On boot, notices are registered again through
 * LUA_LocalNotificationService.noticeNew.
 */
package com.hp.eos.android.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.event.notification.PushNotificationEvent;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.utils.OSUtils;

import java.util.List;

public class AlarmReceiver extends BroadcastReceiver {
	/**
	 * Value of the "sound_str" extra that selects the system default notification sound.
	 */
	final static public String DefaultSound = "DefaultSound";
	private static String TAG = "AlarmReceiver";
	
	@Override
	public void onReceive(Context context, final Intent intent) {
		if (intent != null
				&& "com.eos.LocalNotificationService".equals(intent
						.getAction())) {
			showNotify(context, intent);
			LUA_LocalNotificationService.deleteNotice(context,
					intent.getStringExtra("id"));
		}
		if (intent != null
				&& "com.eos.click.LocalNotificationService".equals(intent
						.getAction())) {
			Activity current = CAPManager.getCurrentActivity();
			// With no live activity, nothing happens if the app is already in the foreground.
			// Otherwise setTopApp is tried first, and the package's launch intent is started only
			// if that fails. FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context has no
			// task of its own.
			if (current == null || current.isFinishing()) {
				if (!OSUtils.isRunningForeground(context)) {
					if (!OSUtils.setTopApp(context)) {
						PackageManager pm = context.getPackageManager();
						Intent launchIntent = pm
								.getLaunchIntentForPackage(context
										.getPackageName());
						launchIntent.putExtra("body",
								intent.getSerializableExtra("body"));
						launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(launchIntent);
					}
				}
			} else {   //如果APP在后台，先把APP切换至前台
				try {
					// The task is moved forward only when the current activity is not the root of
					// its task. Any exception is printed and ignored, so the event below is still
					// sent.
					if (!CAPManager.getCurrentActivity().isTaskRoot()){
						ActivityManager manager = (ActivityManager) current.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
						manager.moveTaskToFront(current.getTaskId(),0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The event goes out on a new thread so the broadcast returns at once; every
				// non-null sandbox in every group, copied here, gets the data and the event.
				final List<GlobalSandbox> sandboxes = CAPManager.snapshotGlobalSandboxes();
				Thread notifyThread = new Thread(){
					@Override
					public void run() {
						// The sandbox gets the raw body, which may be null, while String.valueOf
						// turns a null body into the text "null" for the event.
						String notification_data = intent.getStringExtra("body");
						PushNotificationEvent e = new PushNotificationEvent (String.valueOf(notification_data));
						for (GlobalSandbox sandbox : sandboxes) {
							if (sandbox != null) {
								sandbox.put("notification_data", notification_data);
								sandbox.dispatchEvent(e);
							}
						}
					}
				};
				notifyThread.start();
			}
		}
		if (intent != null
				&& "android.intent.action.BOOT_COMPLETED".equals(intent
						.getAction())) {
			// 重启后重新自动注册一下，APP被杀死收不到通知，重启后重新拉起重新注册
			LUA_LocalNotificationService.noticeNew(context);
		}
	}

	@SuppressLint("NewApi")
	private void showNotify(Context context, Intent intent) {
		// Explicitly targets this class, so the click comes back to the second branch of
		// onReceive.
		Intent click = new Intent("com.eos.click.LocalNotificationService");
		click.setClass(context, AlarmReceiver.class);
		click.putExtra("body", intent.getSerializableExtra("body"));
		// The request code is random in [0, 10000). Pending intents with the same code and intent
		// would share one entry, so FLAG_CANCEL_CURRENT would replace an earlier notification's
		// click payload. FLAG_IMMUTABLE is required for pending intents on recent Android
		// versions.
		PendingIntent pi = PendingIntent.getBroadcast(context,
				(int) (Math.random() * 10000), click,
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Notification.Builder builder;
		Notification notification;
		// On API 26 and later the channel id is the package name, which matches the channel
		// created below.
		if (Build.VERSION.SDK_INT >= 26) {
			builder = new Notification.Builder(context, context.getPackageName());
		} else {
			builder = new Notification.Builder(context);
		}

		// The icon is looked up by the resource name "icon_push". The "title" extra is used for
		// both the ticker and the title, and the "action" extra for the text.
		builder.setSmallIcon(context.getResources().getIdentifier("icon_push", "drawable", context.getPackageName())).setTicker(
				intent.getStringExtra("title")).setContentIntent(pi).setVibrate(new long[] { 0, 50, 100, 150 })
				.setContentTitle(intent.getStringExtra("title"))
				.setContentText(intent.getStringExtra("action"));

		if (DefaultSound.equals(intent.getStringExtra("sound_str"))) {
			builder.setDefaults(Notification.DEFAULT_SOUND);
			notification = builder.build();
		}else {
			// Any other sound value builds the notification without defaults and sets its sound to
			// Uri.EMPTY.
			notification = builder.build();
			notification.sound = Uri.EMPTY;
		}

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// This assignment replaces any flags set by the builder with auto-cancel alone.
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannel channel= new NotificationChannel(context.getPackageName(),
					context.getPackageName() + "name", NotificationManager.IMPORTANCE_DEFAULT);
			// Creating a channel that already exists is allowed, so this runs on every
			// notification.
			manager.createNotificationChannel(channel);
		}

		// The random id in [0, 100000) makes it unlikely that one notification replaces another.
		manager.notify((int) (Math.random() * 100000), notification);
	}

}
