/*
 * SQLite helper for local_notification.db and its alarm_t table, shared through a static instance
 * that getDbHelper creates lazily. The constructor opens a writable database, which runs onCreate
 * on first creation. It then tries to add a sound_f column and ignores the error raised when the
 * column already exists. onUpgrade reruns the create-if-not-exists DDL and adds sound_f only when
 * the table SQL stored in sqlite_master lacks it.
 */
package com.hp.eos.android.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
	private final static int DATABASE_VERSION = 1;
	public static DBHelper db;
	private static String dbname = "local_notification.db";
	private SQLiteDatabase database;
	private static String ddl = "create table  if not exists alarm_t (" +
					"id_f     integer not null primary key autoincrement," +
					"title_f  varchar(100)," +
					"action_f text," +
					"body_f   text,"+
					"time_f interger);";
	private static String TAG = DBHelper.class.getSimpleName();

	/**
	 * Returns the single shared instance, built with the first context passed.
	 */
	public static DBHelper getDbHelper(Context context) {
		if (db == null)
			db = new DBHelper(context);
		return db;
	}

	public DBHelper(Context context) {
		super(context, dbname, null, DATABASE_VERSION);
		ddl = ddl;
		try{
			getWritableDatabase().execSQL("alter table alarm_t add sound_f text");//增加sound字段
		}catch(Exception e){}  // ignore
		
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		this.database = db;
		this.database.execSQL(ddl);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		this.database = db;
		this.database.execSQL(ddl);
		String tableName="alarm_t";
		String CREATElocal_notification_t1 =" alter table alarm_t add sound_f text";//增加sound字段
		String selector = "tbl_name = ? and type = ?";
		String[] MasterDDLTa=new String[]{tableName,"table"};
		Cursor cursor = db.query("sqlite_master", "sql".split(","), selector, MasterDDLTa, null, null, null);
		if(cursor!=null){
			if(cursor.moveToFirst()){
				String ss = cursor.getString(0);
				if(ss!=null && !ss.contains("sound_f"))
					{cursor.close();
					db.execSQL(CREATElocal_notification_t1);
					}
			}
		}
	}
}
