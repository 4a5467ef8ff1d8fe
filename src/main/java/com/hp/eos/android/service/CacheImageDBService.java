/*
 * Stores cached image responses in the SQLite table imagedata inside imageCache.db, under the
 * sandbox's root data folder. Each row is keyed by url_key and holds header, etag, cacheable flag,
 * data blob, type and expiry. The compiled statements are prepared once in the constructor and
 * shared, and one ReentrantLock serialises every read and write. load returns the full row, exists
 * returns it without the blob, save inserts or updates, and a null cache passed to save deletes
 * the row.
 */
package com.hp.eos.android.service;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.hp.eos.android.data.DBCache;
import com.hp.eos.android.sandbox.GlobalSandbox;

import java.io.File;
import java.util.concurrent.locks.ReentrantLock;

public class CacheImageDBService {
	private static final String NULL_VALUE = "__NULL__";
	private static final String TAG = "SystemDatabaseImpl";
	private static final String fileName = "imageCache.db";

	private final SQLiteDatabase database;

	private final SQLiteStatement insertDataStmt;
	private final SQLiteStatement updateDataStmt;
	private final SQLiteStatement updatStmt;
	private final SQLiteStatement deleteStmt;

	private ReentrantLock dbLock;

	public CacheImageDBService (GlobalSandbox globalSendbox) {
		File dbFile = new File(globalSendbox.getRootDataFolder(), fileName);
		database = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
		// A failure here is only logged, and construction goes on to compile the statements
		// against the table.
		try {
			database.execSQL("create table if not exists imagedata"
							+ " (url_key text PRIMARY KEY,"
							+ "header text, etag text,cacheable tinyint, data blob,"
							+ " type text, expired long"
							+ ")");
		} catch (SQLException e1) {
			Log.i(TAG, e1.getMessage());
		}
		
		insertDataStmt = database.compileStatement("insert into imagedata "
				+ "(url_key, header, etag, cacheable, data, type, expired) values" + "(?, ?, ?, ?, ?, ?,?)");
		
		// Two update forms exist: this one replaces the blob, and updatStmt below leaves the
		// stored blob untouched.
		updateDataStmt = database.compileStatement("update imagedata " + "set header=?,etag = ?,cacheable=?,data = ?,type=?,expired=?"
				+ " where url_key=?");
		
		updatStmt = database.compileStatement("update imagedata " + "set header=?,etag = ?,cacheable=?,type=?,expired=?"
				+ " where url_key=?");
		
		deleteStmt = database.compileStatement("delete from imagedata "
				+ "where url_key = ?");
		// The lock also guards the shared compiled statements, whose bindings would mix if two
		// threads used them at once.
		dbLock = new ReentrantLock();

	}
	
	/**
	 * Returns null when no row matches or when any exception occurs. The cursor is closed and the
	 * lock released in finally.
	 */
	public DBCache load(String key) {
		System.currentTimeMillis();

		try {
			dbLock.lock();
			Cursor cursor = null;
			try {
				cursor = database.rawQuery("select header,etag,cacheable,data,type,expired from imagedata where url_key=?",
						new String[] { key });
				try {
					if (cursor.moveToNext()) {
						DBCache cache = new DBCache();
						cache.url_key = key;
						cache.header = cursor.getString(0);
						cache.etag = cursor.getString(1);
						cache.cacheable = cursor.getShort(2);
						cache.data = cursor.getBlob(3);
						cache.type = cursor.getString(4);
						cache.expired = cursor.getLong(5);
						return cache;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				dbLock.unlock();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Same lookup as load but without the data column, so the blob is never read and cache.data
	 * keeps the DBCache default.
	 */
	public DBCache exists(String key) {
		try {
			dbLock.lock();
			Cursor cursor = null;
			try {
				cursor = database.rawQuery("select header,etag,cacheable,type,expired from imagedata where url_key=?",
						new String[] { key });
				try {
					if (cursor.moveToNext()) {
						DBCache cache = new DBCache();
						cache.url_key = key;
						cache.header = cursor.getString(0);
						cache.etag = cursor.getString(1);
						cache.cacheable = cursor.getShort(2);
						cache.type = cursor.getString(3);
						cache.expired = cursor.getLong(4);
						return cache;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				dbLock.unlock();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Checks for an existing row by key. Without one, all columns are inserted, using
	 * dbCache.url_key rather than key. With one, the row is updated with the new blob if
	 * dbCache.data is non-null, and otherwise only the metadata changes. Android's bindString
	 * rejects null, so a null header, etag or type throws, the error is printed and nothing is
	 * written.
	 */
	public void save(String key, DBCache dbCache) {
		System.currentTimeMillis();
		if (dbCache == null) {
			delete(key);
			return;
		}
		// The lock is taken before the try, so the finally block only unlocks a lock that is held.
		dbLock.lock();
		Cursor cursor = null;
		try {
			cursor = database.rawQuery("select header,cacheable,data,type,expired from imagedata where url_key=?", new String[] { key });
			if (!cursor.moveToNext()) {
				insertDataStmt.clearBindings();
				insertDataStmt.bindString(1, dbCache.url_key);
				insertDataStmt.bindString(2, dbCache.header);
				insertDataStmt.bindString(3, dbCache.etag);
				insertDataStmt.bindLong(4, dbCache.cacheable);
				insertDataStmt.bindBlob(5, dbCache.data);
				insertDataStmt.bindString(6, dbCache.type);
				insertDataStmt.bindLong(7, dbCache.expired);
				insertDataStmt.executeInsert();
			} else if (dbCache.data != null) {
				updateDataStmt.clearBindings();
				updateDataStmt.bindString(1, dbCache.header);
				updateDataStmt.bindString(2, dbCache.etag);
				updateDataStmt.bindLong(3, dbCache.cacheable);
				updateDataStmt.bindBlob(4, dbCache.data);
				updateDataStmt.bindString(5, dbCache.type);
				updateDataStmt.bindLong(6, dbCache.expired);
				updateDataStmt.bindString(7, key);
				updateDataStmt.executeInsert();
			} else {
				updatStmt.clearBindings();
				updatStmt.bindString(1, dbCache.header);
				updatStmt.bindString(2, dbCache.etag);
				updatStmt.bindLong(3, dbCache.cacheable);
				updatStmt.bindString(4, dbCache.type);
				updatStmt.bindLong(5, dbCache.expired);
				updatStmt.bindString(6, key);
				updatStmt.executeInsert();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			dbLock.unlock();
		}

	}

	public void delete(String key) {
		try {
			dbLock.lock();
			// Binding position 1 again replaces the previous key, so the shared statement needs no
			// clearBindings.
			deleteStmt.bindString(1, key);
			deleteStmt.execute();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dbLock.unlock();
		}

	}

}
