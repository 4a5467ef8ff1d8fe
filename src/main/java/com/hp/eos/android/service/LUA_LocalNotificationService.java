/*
 * Schedules local notifications from Lua by storing each one as a row in "alarm_t" and setting an
 * AlarmManager broadcast to AlarmReceiver at its time, which is kept in seconds. All database and
 * alarm work is posted to a shared Handler, so the calls return at once. add inserts a row and
 * then arms its alarm. noticeNew re-arms rows that are still due and drops rows already past.
 * clear cancels every stored alarm and then empties the table. Pending intents are keyed by the
 * hash of title plus action plus body.
 */
package com.hp.eos.android.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.utils.DBHelper;
import com.hp.eos.luajava.LuaTable;
import com.hp.eos.luajava.LuaTableCompatible;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class LUA_LocalNotificationService implements
		IService, LuaTableCompatible {
	private static String calanderEventURL = "";
	private static String calanderRemiderURL = "";
	private static String calanderURL = "";
	private static String TAG = "LocalNotificationService";
	private static Handler handler;
	/**
	 * Prepares a looper on its own thread, publishes a Handler bound to it and loops forever, so
	 * work posted to that handler runs one task at a time off the main thread.
	 */
	private static Thread dlear = new Thread(){
		@Override
		public void run() {
			super.run();
			Looper.prepare();
			handler = new Handler();
			Looper.loop();
		}
	};
	static {
		// The SDK check picks the calendar provider authority for API level 8 and later or for
		// older releases.
		dlear.start();
		if (Integer.parseInt(Build.VERSION.SDK) >= 8) {
			calanderURL = "content://com.android.calendar/calendars";
			calanderEventURL = "content://com.android.calendar/events";
			calanderRemiderURL = "content://com.android.calendar/reminders";

		} else {
			calanderURL = "content://calendar/calendars";
			calanderEventURL = "content://calendar/events";
			calanderRemiderURL = "content://calendar/reminders";
		}
	}

	public static Handler getHandler(){
		// If the looper thread has not yet assigned its handler, a main-looper Handler is stored
		// instead; the thread overwrites the field once it runs, so very early posts may run on
		// the main thread.
		if(handler == null){
			handler = new Handler(Looper.getMainLooper());
		}
		return handler;
	}

	@Override
	public LuaTable toLuaTable() {
		LuaTable localNotificationTable = new LuaTable();
		// Lets scripts pass the value "DefaultSound" as a notification sound.
		localNotificationTable.map.put("defaultSound", "DefaultSound");
		return localNotificationTable;
	}

	public void clear(){
		Log.i("localNotification", "clear all notification----------------");
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				if(CAPManager.getContext() == null){
					return;
				}
				DBHelper dbHelper = DBHelper.getDbHelper(CAPManager.getContext());
				SQLiteDatabase db = dbHelper.getReadableDatabase();
				Cursor cursor = db.query("alarm_t", "id_f,title_f,action_f,body_f,time_f,sound_f".split(","),
						null, null, "time_f", null, null);

				if (cursor.moveToFirst()) {
					do {
						// The intent is rebuilt with the same component, action and request code
						// that add used, because AlarmManager.cancel matches pending intents by
						// those and ignores extras.
						Intent intent = new Intent(CAPManager.getContext(), AlarmReceiver.class);
						intent.putExtra("id", cursor.getString(0));
						intent.putExtra("title", cursor.getString(1));
						intent.putExtra("action", cursor.getString(2));
						intent.putExtra("body", cursor.getString(3));
						intent.putExtra("sound_str", cursor.getString(5));
						intent.setAction("com.eos.LocalNotificationService");
						// For title "a", action "b" and body "c" the code is "abc".hashCode() =
						// 96354; rows with the same three strings share a code and so share one
						// alarm.
						int id = (cursor.getString(1) + cursor.getString(2) + cursor.getString(3)).hashCode();
						PendingIntent pendingIntent = PendingIntent.getBroadcast(CAPManager.getContext(), id,
								intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
						AlarmManager mgr = (AlarmManager) CAPManager.getContext().getSystemService(Context.ALARM_SERVICE);

						// time_f holds epoch seconds; ×1000 gives milliseconds, which here only
						// feed the log line.
						long timelong = cursor.getLong(4)*1000;
						mgr.cancel(pendingIntent);
						Log.d(TAG,"cancle notification:" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(timelong) + "-------" + id);
					} while(cursor.moveToNext());
				}
				cursor.close();

				// The table is emptied only after every alarm is cancelled, so noticeNew cannot
				// re-arm a cleared row.
				db = dbHelper.getWritableDatabase();
				db.delete("alarm_t", null, null);
			}
		});
	}

	/**
	 * Runs on the caller's thread. Missing keys are stored as empty strings, and "datetime" is
	 * expected in epoch seconds. The returned values gain id_f from last_insert_rowid, or -1 if
	 * that query gives no row.
	 */
	public ContentValues saveData(Context context, Map map){
		DBHelper dbHelper = DBHelper.getDbHelper(context.getApplicationContext());
		ContentValues contentValues = new ContentValues();
		contentValues.put("title_f", map.get("title")==null?"":map.get("title").toString());
		contentValues.put("action_f", map.get("action") == null ? "" : map.get("action").toString());
		contentValues.put("body_f", map.get("body") == null ? "" : map.get("body").toString());
		contentValues.put("time_f", map.get("datetime") == null ? "" : map.get("datetime").toString());
		contentValues.put("sound_f", map.get("sound") == null ? "" : map.get("sound").toString());

		SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
		writableDatabase.insert("alarm_t", null, contentValues);

		Cursor cursor = writableDatabase.rawQuery("select last_insert_rowid() from alarm_t",null);
		//注意游标的移动
		int index = -1;
		if (cursor.moveToFirst()) {
			index = cursor.getInt(0);
		}
		contentValues.put("id_f",index);
		return contentValues;
	}

	/**
	 * Deletes only the row; an alarm already set for it stays armed.
	 */
	public static void deleteNotice(final Context context,final String id) {
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				DBHelper dbHelper = DBHelper.getDbHelper(context.getApplicationContext());
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				db.delete("alarm_t","id_f=?",new String[]{id});
				Log.i("localNotification","delet notification " + id);
			}
		});
	}

	/**
	 * Setting an alarm for a pending intent that matches an existing one replaces the earlier
	 * alarm, so re-arming rows that are already scheduled does not duplicate them.
	 */
	public static void noticeNew(final Context context) {
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				DBHelper dbHelper = DBHelper.getDbHelper(context);
				// Seconds, to compare with time_f; 1,700,000,000,500 ms becomes 1,700,000,000.
				Long now = System.currentTimeMillis()/1000;
				SQLiteDatabase db = dbHelper.getReadableDatabase();
				Cursor cursor = db.query("alarm_t", "id_f,title_f,action_f,body_f,time_f,sound_f".split(","),
						"time_f >=?", new String[]{now+""}, "time_f", null, null);
				if (cursor.moveToFirst()) {
					do {
						Intent intent = new Intent(context, AlarmReceiver.class);
						intent.putExtra("id", cursor.getString(0));
						intent.putExtra("title", cursor.getString(1));
						intent.putExtra("action", cursor.getString(2));
						intent.putExtra("body", cursor.getString(3));
						intent.putExtra("sound_str", cursor.getString(5));
						intent.setAction("com.eos.LocalNotificationService");
						int id = (cursor.getString(1) + cursor.getString(2) + cursor.getString(3)).hashCode();
						PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_IMMUTABLE);
						AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

						long timelong = cursor.getLong(4)*1000;
						// From API 23, setExactAndAllowWhileIdle fires at the exact time even
						// while the device idles; older releases fall back to set.
						if(Build.VERSION.SDK_INT >= 23){
							mgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,timelong, pendingIntent);
						}else {
							mgr.set(AlarmManager.RTC_WAKEUP, timelong, pendingIntent);
						}
					} while(cursor.moveToNext());
				}
				cursor.close();
				dbHelper.getWritableDatabase().delete("alarm_t", "time_f<?", new String[]{now+""});
			}
		});
	}

	public void add(final Object params) {

		getHandler().post(new Runnable() {
			@Override
			public void run() {
				// params is cast without a check and must be a map with title, action, body,
				// datetime and sound keys.
				HashMap map = (HashMap<Object,Object>)params;
				ContentValues contentValues = saveData(CAPManager.getContext(), map);
				Intent intent = new Intent(CAPManager.getContext(),AlarmReceiver.class);
				intent.putExtra("id",contentValues.getAsString("id_f"));
				intent.putExtra("title",contentValues.getAsString("title_f"));
				intent.putExtra("action",contentValues.getAsString("action_f"));
				intent.putExtra("sound_str",contentValues.getAsString("sound_f"));
				intent.putExtra("body",contentValues.getAsString("body_f"));
				intent.setAction("com.eos.LocalNotificationService");
				int id = (contentValues.getAsString("title_f") + contentValues.getAsString("action_f") + contentValues.getAsString("body_f")).hashCode();
				PendingIntent pendingIntent = PendingIntent.getBroadcast(CAPManager.getContext(),id, intent,Intent.FLAG_ACTIVITY_NEW_TASK | PendingIntent.FLAG_IMMUTABLE);
				AlarmManager mgr = (AlarmManager)CAPManager.getContext().getSystemService(Context.ALARM_SERVICE);
				// BigDecimal accepts fractional seconds from Lua: "1700000000.5" becomes
				// 1700000000 by longValue, then ×1000. A missing datetime is stored as "" and
				// makes this constructor throw.
				BigDecimal datetime = new BigDecimal(contentValues.get("time_f").toString());

				if(Build.VERSION.SDK_INT >= 23){
					mgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,datetime.longValue()*1000, pendingIntent);
				}else {
					mgr.set(AlarmManager.RTC_WAKEUP, datetime.longValue() * 1000, pendingIntent);
				}
				Log.d(TAG, "new notification:" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(datetime.longValue()*1000) + "-------" + id);
			}
		});
	}

	@Override
	public boolean singleton() {
		return true;
	}

	public static void noticeNew1(Context context) {
	}
}
