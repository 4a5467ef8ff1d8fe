/*
 * Keeps values of several Java types in one SQLite table, eosdata, keyed by key and scope, with an
 * in-memory cache in front of it. save encodes a value as text or a blob plus a type tag, then
 * inserts or updates the row under a lock; load checks the cache first, then reads the row,
 * decodes it by its tag and caches the result. Expiry is a time in seconds since the epoch, and 0
 * means the entry never expires. The constructor creates or migrates the table to version 2,
 * compiles the statements that save and delete reuse, and has the database closed when the sandbox
 * stops.
 */
package com.hp.eos.android.database;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.utils.JSONUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every database access holds dbLock because all methods share one handle and its compiled
 * statements; the two maps are synchronized on their own.
 */
public class SystemDatabaseImpl  implements SystemDatabase{
	
	private static final String TAG = "SystemDatabaseImpl";
	/**
	 * Tags stored in the type column: load turns number, booltype, data and json back into their
	 * types, and any other tag with text is returned as a String.
	 */
	private static final String STRING_TYPE = "string";
	private static final String DATA_TYPE = "data";
	private static final String IMAGE_TYPE = "image";
	private static final String NUMBER_TYPE = "number";
	private static final String JSON_TYPE = "json";
	private static final String BOOL_TYPE = "booltype";
	
	private static final String NULL_VALUE = "__NULL__";
	private final SQLiteDatabase database;
	/**
	 * The insert and update statements bind value or data, then type, expired, key and scope, in
	 * the order save fills them.
	 */
	private final SQLiteStatement insertStmt;
	private final SQLiteStatement deleteStmt;
	private final SQLiteStatement updateStmt;
	private final SQLiteStatement updateDataStmt;
	private final SQLiteStatement insertDataStmt;
	private final Map<String, Object> cache;
	private final Map<String, Double> expiries;
	private ReentrantLock dbLock;
	
	public SystemDatabaseImpl(final GlobalSandbox context){
		
		// The database name comes from the sandbox config when there is one, else eos.sqlite.
		database = context.openOrCreateDatabase((context.config!=null) ? context.config.getSystemDatabase() : "eos.sqlite");
		// Version 0 is a new file: the table is created and the version set to 2; a failed create
		// is only logged.
		if (database.getVersion() == 0) {
			try {
				database.execSQL("create table eosdata (scope text, key text, value text, data blob, type text, expired number)");
			} catch (SQLException e) {
				Log.i(TAG, e.getMessage());
			}
			database.setVersion(2);
		} else if (database.getVersion() == 1) {
			// A version 1 table gains the expired, data and type columns; each alter runs on its
			// own so one failure does not skip the rest.
			for (String alter : new String[] {
					"alter table eosdata add expired number default 0",
					"alter table eosdata add data blob",
					"alter table eosdata add type text"}) {
				try {
					database.execSQL(alter);
				} catch (SQLException e) {
					Log.i(TAG, e.getMessage());
				}
			}
			database.setVersion(2);
		}		
		// Compiled only after the schema is at version 2, since these statements name the data,
		// type and expired columns.
		insertStmt = database.compileStatement("insert into eosdata (value, type, expired, key, scope) values(?, ?, ?, ?, ?)");
		insertDataStmt = database.compileStatement("insert into eosdata (data, type, expired, key, scope) values(?, ?, ?, ?, ?)");
		updateStmt = database.compileStatement("update eosdata set value=?,data=null,type=?,expired=? where key=? and scope=?");
		updateDataStmt = database.compileStatement("update eosdata set value=null,data=?,type=?,expired=? where key=? and scope=?");
		deleteStmt = database.compileStatement("delete from eosdata where scope = ? and key = ?");
		// Keys are scope + "||" + key. For example, scope "s" and key "k" give "s||k". expiries
		// holds each cached value's expiry under the same key.
		cache = Collections.synchronizedMap(new HashMap<String, Object>());
		expiries = Collections.synchronizedMap(new HashMap<String, Double>());
		dbLock = new ReentrantLock();
		context.addListener(new GlobalSandbox.RuntimeContextListener() {
			
			@Override
			public void onSystemStop() {
				database.close();
			}
			
			@Override
			public void onSystemStart() {
			}
		});
	}
	
	
	@Override
	public String loadString(String key, String scope) {
		// Values stored with another tag, such as a number read back as a Double, give null here.
		Object obj = this.load(key, scope);
		if (obj instanceof String) {
			return (String)obj;
		}
		return null;
	}
	
	
	public String loadString(String key) {
		// The empty scope is the one the two-argument save writes to.
		return loadString(key, "");
	}
	
	
	public Object load(String key, String scope) {
		String cackKey = scope + "||" + key;
		Object obj = cache.get(cackKey);
		Double cachedExpired = expiries.get(cackKey);
		// A cached value is returned only while its expiry is unset, 0 or still in the future, as
		// the database read below checks it.
		if (obj != null && (cachedExpired == null || cachedExpired == 0 || cachedExpired > (System.currentTimeMillis()/1000))) {
			return obj;
		}

		String stringValue = null;
		try {
			this.dbLock.lock();
			Cursor cursor = null;
			try {
				cursor = database.rawQuery("select value,data,type,expired from eosdata where key=? and scope=?", new String [] {key, scope});
				// Only the first matching row is read.
				if (cursor.moveToNext()) {
					stringValue = cursor.getString(0);
					byte [] dataValue = cursor.getBlob(1);
					String type = cursor.getString(2);
					double expiredDouble = cursor.getDouble(3);
					
					// The current time is truncated to whole seconds; with expired 1000 and now
					// 1001 the row counts as expired and null is returned.
					if (expiredDouble != 0 && !(expiredDouble > (System.currentTimeMillis()/1000))) {
						// expired
						System.out.println(String.format("%s-%s expired", scope, key));
						return null;
					}
					expiries.put(cackKey, expiredDouble);

					if (DATA_TYPE.equals(type) && dataValue != null) {
						// binary data type
						obj = dataValue;
						cache.put(cackKey, obj);
						return obj;
					} else if (NUMBER_TYPE.equals(type) && stringValue != null) {
						// number data type
						obj = Double.valueOf(stringValue);
						cache.put(cackKey, obj);
						return obj;
					} else if (BOOL_TYPE.equals(type) && stringValue != null) {
						// boolean data type
						obj = Boolean.valueOf(stringValue);
						cache.put(cackKey, obj);
						return obj;
					} else if (JSON_TYPE.equals(type) && dataValue != null) {
						// json object or array						
						String bufferStr = new String(dataValue);
						// The first character picks the decoder: a brace gives a Map, a bracket a
						// List.
						if (bufferStr.startsWith("{")) {
							// json object
							JSONObject castJson = new JSONObject(bufferStr);
							obj = JSONUtil.toHashMap(castJson);
							cache.put(cackKey, obj);
							return obj;
						} else if (bufferStr.startsWith("[")) {
							// json array
							JSONArray castJson = new JSONArray(bufferStr);
							obj = JSONUtil.toArrayList(castJson);
							cache.put(cackKey, obj);
							return obj;
						}
					} else if (stringValue != null) {
						// default type
						obj = stringValue;
						cache.put(cackKey, obj);
						return obj;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				this.dbLock.unlock();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return obj;
	}
	
	public void save(String key, Object value) {
		this.save(key, value, "", null);
	}
	
	
	
	public void save(String key, Object value, String scope) {
		this.save(key, value, scope, null);
	}
	
	@SuppressWarnings("unchecked")
	public void save(String key, Object value, String scope, Double expired) {
		
		// Null or the empty string removes the entry, so saving "" acts as delete.
		if (value == null || "".equals(value)) {
			this.delete(key, scope);
			return;
		}
		
		// The cache takes the new value before encoding and before the write to the table.
		cache.put(scope+"||"+key, value);
		// A null expiry is cached as null, which load treats as never expiring.
		expiries.put(scope+"||"+key, expired);
		
		String stringValue = null;
		byte [] byteArrayValue = null;
		String type = null;
		try {
			// Strings, numbers and booleans go to the value column as text; byte arrays go to the
			// data column as a blob.
			if (value instanceof String) {
				stringValue = (String) value;
				type = STRING_TYPE;
			} else  if (value instanceof byte[]){
				byteArrayValue = (byte[])value;
				type = "data";
			} else if (value instanceof Map) {
				// Maps and lists are stored as JSON text bytes in the data column under the json
				// tag.
				JSONObject jsonObj = JSONUtil.fromJavaMap((Map<String, Object>) value);
				byteArrayValue = jsonObj.toString().getBytes();
				type = JSON_TYPE;
			} else if (value instanceof List) {
				JSONArray jsonArr = JSONUtil.fromJavaList((List<Object>) value);
				byteArrayValue = jsonArr.toString().getBytes();
				type = JSON_TYPE;
			} else if (value instanceof Number) {
				stringValue = value.toString();
				type = NUMBER_TYPE;
			} else if (value instanceof Boolean) {
				stringValue = value.toString();
				type = BOOL_TYPE;
			} 
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		dbLock.lock();
		Cursor cursor = null;
		try {
			// This lookup only decides between insert and update.
			cursor = database.rawQuery("select value,data,type,expired from eosdata where key=? and scope=?", new String [] {key, scope});
		
			// A missing expiry is stored as 0, meaning never expires.
			if (expired == null) {
				// default never expired.
				expired = (double)0;
			}
			
			if (!cursor.moveToNext()) {
				if (byteArrayValue != null) {
					this.insertDataStmt.bindBlob(1, byteArrayValue);
					this.insertDataStmt.bindString(2, type);
					this.insertDataStmt.bindDouble(3, expired);
					this.insertDataStmt.bindString(4, key);
					this.insertDataStmt.bindString(5, scope);
					this.insertDataStmt.executeInsert();					
				} else {
					this.insertStmt.bindString(1, stringValue);
					this.insertStmt.bindString(2, type);
					this.insertStmt.bindDouble(3, expired);
					this.insertStmt.bindString(4, key);
					this.insertStmt.bindString(5, scope);
					this.insertStmt.executeInsert();
				}				
			} else {
				// The update sets the other column to null, so changing a value between text and
				// blob leaves no old content behind.
				if (byteArrayValue != null) {
					this.updateDataStmt.bindBlob(1, byteArrayValue);
					this.updateDataStmt.bindString(2, type);
					this.updateDataStmt.bindDouble(3, expired);
					this.updateDataStmt.bindString(4, key);
					this.updateDataStmt.bindString(5, scope);
					this.updateDataStmt.executeInsert();					
				}else {
					this.updateStmt.bindString(1, stringValue);
					this.updateStmt.bindString(2, type);
					this.updateStmt.bindDouble(3, expired);
					this.updateStmt.bindString(4, key);
					this.updateStmt.bindString(5, scope);
					this.updateStmt.executeInsert();
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			dbLock.unlock();
		}
	}
	
	public void delete(String key, String scope) {
		// The cache entry is dropped before the row is deleted.
		cache.remove(scope+"||"+key);
		try {
			dbLock.lock();
			// Scope binds first because the delete statement's where clause names scope before
			// key.
			this.deleteStmt.bindString(1, scope);
			this.deleteStmt.bindString(2, key);
			this.deleteStmt.execute();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dbLock.unlock();
		}
	}
}
