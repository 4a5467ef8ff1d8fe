/*
 * Keeps a registry of downloads that is persisted in one SQLite table and mirrored in an in-memory
 * map keyed by infoId. The constructor opens the shared database, creates the table on first run,
 * and on later runs loads every row into the map, resuming rows still marked running. The add,
 * query and delete methods keep the map and the table in step, reading the map first and falling
 * back to the table. Pause, resume and stop look an entry up through query and then call the
 * entry's own control methods. Each database access borrows the static handle from openDatabase
 * and hands it back to closeDatabase.
 */
package com.hp.marykay.mycustomer.service;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.hp.eos.android.data.EOSList;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.service.IService;
import com.hp.eos.luajava.LuaTable;
import com.hp.eos.luajava.LuaTableCompatible;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;

public class GenericDownloadServiceImpl implements IService, LuaTableCompatible, GenericDownloadService {

    /**
     * Statuses are stored in the status column as their ordinal, so the constant order must stay
     * in step with the valueOf(int) switch; reordering the constants would misread rows already on
     * disk.
     */
    public enum DownloadStatus {

		DownloadStatusUnknown,
		DownloadStatusStop,
		DownloadStatusPause,
		DownloadStatusRunning,
		DownloadStatusComplete;

		/**
		 * Turns a stored ordinal back into a constant, falling back to DownloadStatusUnknown for
		 * any value outside 0 to 4, for example a corrupt value of 7.
		 */
		public static DownloadStatus valueOf(int status) {
			switch (status) {
			case 0:
				return DownloadStatusUnknown;
			case 1:
				return DownloadStatusStop;
			case 2:
				return DownloadStatusPause;
			case 3:
				return DownloadStatusRunning;
			case 4:
				return DownloadStatusComplete;
			default:
				return DownloadStatusUnknown;	
			}
		}
	}

	private String TAG = getClass().getName();

	/**
	 * Cache of entries by infoId; query and add fill it lazily, and delete removes the entry
	 * before the row is dropped.
	 */
	private Map<String, GenericDownloadInfo> downloadInfos;


	/**
	 * Static, so every instance and every method shares one open connection; openDatabase simply
	 * returns it.
	 */
	private static SQLiteDatabase database;

	public static final File SQLITE_FILE = new File(GlobalSandbox.sandbox().getRoot(), "generic_download.sqlite");

	public GenericDownloadServiceImpl() {

        Log.d(TAG, "create magadb" + SQLITE_FILE);
		// Opens the file before the listener is registered, so the handle exists by the time
		// onSystemStop closes it.
		database = SQLiteDatabase.openOrCreateDatabase(SQLITE_FILE, null);
        Log.d(TAG, "create magadb over");
		GlobalSandbox.sandbox().addListener(new GlobalSandbox.RuntimeContextListener() {
			@Override
			public void onSystemStart() {
			}

			@Override
			public void onSystemStop() {
				database.close();
			}
		});
        downloadInfos = new HashMap<String, GenericDownloadInfo>();
        Cursor c = null;
		try {
			database = openDatabase();
			int ver = database.getVersion();
			// A user version of 0 means a fresh file, so the table is created and the version is
			// set to 1 so later starts take the load path.
			if (ver == 0) {
				database.execSQL("create table download (infoId text, urlString text, path text,status number,progress integer,autostart integer)");
				database.setVersion(1);
			} else {
				// Rows left running without the autostart flag are moved to paused before loading,
				// so only autostart rows are resumed by the loop below.
				database.execSQL("update download set status=? where autostart=0 and status=?", new Object[] { DownloadStatus.DownloadStatusPause.ordinal(),DownloadStatus.DownloadStatusRunning.ordinal()});
				c = database.rawQuery("select infoId,path,urlString,status,progress from download", null);
				while (c.moveToNext()) {
					GenericDownloadInfo downloadInfo = new GenericDownloadInfo();
					downloadInfo.setInfoId(c.getString(0));
					downloadInfo.setPath(c.getString(1));
					downloadInfo.setUrl(c.getString(2));
					downloadInfo.setStatus(DownloadStatus.valueOf(c.getInt(3)));
					downloadInfo.setProgress(c.getInt(4));
					downloadInfos.put(downloadInfo.getInfoId(), downloadInfo);
					// Resumes the rows that were still running, which after the update above are
					// only those with autostart set to 1.
					if(downloadInfo.getStatus() == DownloadStatus.DownloadStatusRunning){
						downloadInfo.resume();
					}
				}
			}
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
			if (database != null) {
				closeDatabase(database);
			}
		}
	}

	@Override
	public LuaTable toLuaTable() {
		LuaTable t = new LuaTable();
		for (DownloadStatus status : DownloadStatus.values()) {
			// Exposes the statuses to Lua by name with the first eight characters cut off, so
			// DownloadStatusRunning becomes the key StatusRunning mapped to 3.
			t.map.put(status.toString().substring(8), status.ordinal());
		}
		return t;
	}

	@Override
	public boolean singleton() {
		return true;
	}

	@Override
	public GenericDownloadInfo add(String infoId, String url, String path, boolean and) {

		GenericDownloadInfo result = null;
		// With no path given, the file goes under the sandbox temp root, for example infoId abc
		// becomes tempRoot/download/abc.
		if(path == null || path.isEmpty()){
			String root = GlobalSandbox.sandbox().getTempRoot().getAbsolutePath() + File.separator + "download";
			path = root + File.separatorChar + infoId;
		}
		SQLiteDatabase database = null;
		Cursor c = null;
		try {
			database = openDatabase();

			c = database.rawQuery("select infoId,path,urlString,status from download where infoId=?", new String[] { infoId });
			// An existing row wins: its stored path and status are kept, while the URL and the
			// autostart flag are replaced by the new arguments.
			if (c.moveToNext()) {
				String key = c.getString(0);
				GenericDownloadInfo info = downloadInfos.get(key);
				if (info == null) {
					info = new GenericDownloadInfo();
					info.setInfoId(c.getString(0));
					info.setPath(c.getString(1));
					info.setUrl(c.getString(2));
					info.setStatus(DownloadStatus.valueOf(c.getInt(3)));
					info.addRedirectListener(new GenericRedirectListener() {
						@Override
						public void redirect(GenericDownloadInfo info, String newLocation) {
							// A redirect rewrites the stored URL so a later load uses the new
							// location.
							updateUrl(info.getInfoId(),info.getUrl());
						}
					});
					downloadInfos.put(key, info);
				}
				info.setUrl(url);
				result = info;
			}
			// No row matched, so a new entry starts as DownloadStatusUnknown and is cached before
			// the insert; if the insert throws, the method still returns this cached entry.
			if (result == null) {
				GenericDownloadInfo info = new GenericDownloadInfo();
				info.setInfoId(infoId);
				info.setUrl(url);
				info.setPath(path);
				info.setStatus(DownloadStatus.DownloadStatusUnknown);
				info.addRedirectListener(new GenericRedirectListener() {
					@Override
					public void redirect(GenericDownloadInfo info, String newLocation) {
						updateUrl(info.getInfoId(),info.getUrl());
					}
				});
				result = info;
				downloadInfos.put(info.getInfoId(), info);
				database.execSQL("insert into download (infoId,path,status,urlString,autostart) values(?,?,?,?,?)",
						new Object[] { infoId, info.getPath(), info.getStatus().ordinal(),info.getUrl(),and?1:0});
			}else{
				database.execSQL("update  download  set urlString=?,autostart=? where infoId=?",
						new Object[] {url,and?1:0,result.getInfoId()});
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
			if (database != null) {
				closeDatabase(database);
			}
		}
		return result;
	}

	@Override
	public EOSList allDownloadInfos() {
		EOSList result = new EOSList();
		SQLiteDatabase database = null;
		Cursor cursor = null;
		try {

			database = openDatabase();
			// Lists only rows whose infoId starts with the vide prefix, building fresh objects
			// that are neither cached nor given a redirect listener.
			cursor = database.rawQuery("select infoId,path,urlString,status,progress from download where infoid like 'vide%'", new String[0]);
			while (cursor.moveToNext()) {
				GenericDownloadInfo info = new GenericDownloadInfo();
				info.setInfoId(cursor.getString(0));
				info.setPath(cursor.getString(1));
				info.setUrl(cursor.getString(2));
				info.setStatus(DownloadStatus.valueOf(cursor.getInt(3)));

				info.setProgress(cursor.getInt(4));
				result.add(info);
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (database != null) {
				closeDatabase(database);
			}
		}
		return result;
	}

	@Override
	public GenericDownloadInfo query(String infoId) {
		GenericDownloadInfo result = null;
		// The cache is checked first, so an entry already loaded is returned without touching the
		// table; a row found in the table is cached for later calls.
		result = downloadInfos.get(infoId);
		if (result == null) {
			SQLiteDatabase database = null;
			Cursor info = null;
			try {
				database = openDatabase();
				info = database.rawQuery("select infoId,path,urlString,status,progress from download where infoId=?", new String[] { infoId });
				if (info.getCount() > 0 && info.moveToNext()) {
					result = new GenericDownloadInfo();
					result.setInfoId(info.getString(0));
					result.setPath(info.getString(1));
					result.setUrl(info.getString(2));
					result.setStatus(DownloadStatus.valueOf(info.getInt(3)));
					result.setProgress(info.getInt(4));
					result.addRedirectListener(new GenericRedirectListener() {
						@Override
						public void redirect(GenericDownloadInfo info,String newLocation) {
							updateUrl(info.getInfoId(), info.getUrl());
						}
					});
					downloadInfos.put(infoId, result);
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			} finally {
				if (info != null) {
					info.close();
				}
				if (database != null) {
					closeDatabase(database);
				}
			}
		}
		return result;
	}

	/**
	 * Failures are swallowed without logging, so a redirect that cannot be saved leaves the old
	 * URL in the table.
	 */
	public void updateUrl(String infoId,String url){
		SQLiteDatabase database = null;
		try{
			database = openDatabase();
			database.execSQL("update download set urlString=? where infoId=?",
					new Object[] {url,infoId});
		} catch (Exception e) {
		} finally {
			if (database != null) {
				closeDatabase(database);
			}
		}
	}
	
	@Override
	public boolean delete(String infoId) {
		// Goes through query so an entry present only in the table can still be stopped and its
		// files removed; an unknown infoId returns false.
		GenericDownloadInfo downloadInfo = query(infoId);
		if (downloadInfo == null) {
			return false;
		}
		if (downloadInfo.getStatus() == DownloadStatus.DownloadStatusRunning) {
			downloadInfo.stop();
		}
		downloadInfos.remove(infoId);
		SQLiteDatabase database = null;
		try {
			database = openDatabase();
			database.execSQL("delete from download where infoId=?", new Object[] { infoId });
			
			// Removes both the partial file and the finished file, since either may exist
			// depending on how far the download got.
			FileUtils.deleteQuietly(new File(downloadInfo.getPath() + ".part"));
			FileUtils.deleteQuietly(new File(downloadInfo.getPath()));
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			return false;
		} finally {
			if (database != null) {
				closeDatabase(database);
			}
		}
		return true;
	}

	/**
	 * Pauses only the cached entries; rows never loaded into the map are left as they are.
	 */
	public void pauseAll(){
		Set<Map.Entry<String, GenericDownloadInfo>> entries = downloadInfos.entrySet();
		for(Map.Entry<String, GenericDownloadInfo> info: entries){
			GenericDownloadInfo downloadInfo = info.getValue();
			if(downloadInfo == null){
				continue;
			}
			if(downloadInfo.getStatus() == DownloadStatus.DownloadStatusRunning){
				downloadInfo.pause();
			}
		}		
	}
	@Override
	public GenericDownloadInfo pause(String infoId) {
		GenericDownloadInfo downloadInfo = query(infoId);
		if (downloadInfo != null) {
			downloadInfo.pause();
		}
		
		if (downloadInfo != null && downloadInfo.getStatus() == DownloadStatus.DownloadStatusRunning) {
			downloadInfo.pause();
		}
		return downloadInfo;
	}

	@Override
	public GenericDownloadInfo resume(String infoId) {
		GenericDownloadInfo downloadInfo = query(infoId);
		if (downloadInfo == null) {
			return null;
		}
		
		downloadInfo.resume();
		return downloadInfo;
	}

	@Override
	public GenericDownloadInfo stop(String infoId) {
		GenericDownloadInfo downloadInfo = query(infoId);
		if (downloadInfo == null) {
			return null;
		}
		// Only running or paused entries are stopped; any other status is returned unchanged.
		if (downloadInfo.getStatus() == DownloadStatus.DownloadStatusRunning || (downloadInfo.getStatus() == DownloadStatus.DownloadStatusPause)) {
			downloadInfo.stop();
		}
		return downloadInfo;
	}

	/**
	 * Returns the shared handle rather than opening a new one, so callers must not close it
	 * themselves.
	 */
	public static SQLiteDatabase openDatabase() {
		return database;
	}

	// The shared connection stays open; it is closed only when the system stops.
	public static void closeDatabase(SQLiteDatabase database) {

	}
}
