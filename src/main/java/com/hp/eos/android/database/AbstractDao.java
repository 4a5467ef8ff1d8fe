package com.hp.eos.android.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/** Abstract database access object. */
public abstract class AbstractDao implements Dao {
	
	
  /** Version code to opt for the database's current version. */
  protected static final int CURRENT_VERSION = -1;
  
  /** The database source file. */
  private final File file;
  
  /** The cursor factory to use, if any. */
  private final SQLiteDatabase.CursorFactory factory;
  
  /** The database version code. */
  private final int version;
    
  /** Creates an object to access a file-based database. */
  public AbstractDao(String file, SQLiteDatabase.CursorFactory factory, int version) {
    // A path string is wrapped in a File, and the database is opened read-only by default.
    this(new File(file), factory, version, false);
  }
  
  /** Creates an object to access a file-based database. */
  public AbstractDao(String file, SQLiteDatabase.CursorFactory factory, int version, boolean writable) {
	    // A path string is wrapped in a File; writable sets the mode used by the first
	    // getReadableDatabase call.
	    this(new File(file), factory, version, writable);
	  }

  /** Creates an object to access a file-based database. */
  public AbstractDao(File file, SQLiteDatabase.CursorFactory factory, int version) {
    // Read-only by default: the first getReadableDatabase call opens without write access.
    this(file, factory, version, false);
  }

  /** Creates an object to access a file-based database. */
  public AbstractDao(File file, SQLiteDatabase.CursorFactory factory, int version, boolean writable) {
    // Nothing is opened here. The file is opened lazily on first use, so a missing file only shows
    // up then.
    this.file = file;
    this.factory = factory;
    this.version = version;
    this.preferWritable = writable;
  }
  
  /** The currently opened database, or null if not yet opened. */
  private SQLiteDatabase database;
  
  /** If writable is requested by default. */
  private final boolean preferWritable;

  /**
   * Opens the database if not already opened, and returns it. The database is closed by the
   * {@link AbstractDao} implementation when this object is finalized.
   */
  protected SQLiteDatabase getReadableDatabase() {
  	// Open as writable if preferred, otherwise read-only.
  	if (database == null) {
  	  // The mode is fixed by the first open. Later calls return the cached handle, which may be
  	  // writable if getWritableDatabase ran first.
  	  if (preferWritable) {
  	    database = openWritableDatabase();
  	  } else {
  	  	database = openReadableDatabase();
  	  }
  	}
    return database;
  }

  /** Returns a writable database. */
  protected SQLiteDatabase getWritableDatabase() {
    // A read-only handle cannot be upgraded in place, so it is closed and replaced by a writable
    // one. The replacement re-runs the version checks and onOpen.
    if (database == null) {
      database = openWritableDatabase();
    } else if (database.isReadOnly()) {
      database.close();
      database = openWritableDatabase();
    }
    return database;
  }

  /** Invokes the query using the queryString and queryArgs. */
  protected Cursor rawQuery(String queryString, String[] queryArgs) {
    return getReadableDatabase().rawQuery(queryString, queryArgs);
  }
  
  /** Invokes the query using the queryString and queryArgs with the specified factory. */
  protected Cursor rawQueryWithFactory(
      SQLiteDatabase.CursorFactory factory, String queryString, String[] queryArgs, String table) {
    return getReadableDatabase().rawQueryWithFactory(factory, queryString, queryArgs, table);
  }

  /** Invokes the query on the database with the specified parameters. */
  protected Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
      String groupBy, String having, String orderBy) {
    return getReadableDatabase().query(
        table, columns, selection, selectionArgs, groupBy, having, orderBy);
  }

  /** Invokes the query on the database with the specified parameters. */
  protected Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
      String groupBy, String having, String orderBy, String limit) {
    return getReadableDatabase().query(
        table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
  }

  /** Invokes the query on the database with the specified parameters. */
  protected Cursor query(boolean distinct, String table, String[] columns, String selection,
      String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
    return getReadableDatabase().query(
        distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
  }
  
  /** Invokes the query on the database with the specified parameters and the specified factory. */
  protected Cursor queryWithFactory(
      SQLiteDatabase.CursorFactory factory, boolean distinct, String table, String[] columns, String selection,
      String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
    return getReadableDatabase().queryWithFactory(
        factory, distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy,
        limit);
  }

  /** Inserts a row with the given values. */
  protected long insert(String table, String nullColumnHack, ContentValues values) {
    return getWritableDatabase().insert(table, nullColumnHack, values);
  }
        
  /** Inserts a row with the given values. */
  protected long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
    return getWritableDatabase().insertOrThrow(table, nullColumnHack, values);
  }

  /** Updates the matching rows with the given values. */
  protected int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
    return getWritableDatabase().update(table, values, whereClause, whereArgs);
  }

  /** Deletes the rows in the table matching the where clause. */
  protected int delete(String table, String whereClause, String[] whereArgs) {
    return getWritableDatabase().delete(table, whereClause, whereArgs);
  }
  
  /** Invoked when the object is to be finalized. Closes the database if possible. */
  @Override protected void finalize() throws Throwable {
    // The database is closed only here, during garbage collection. Until then the handle stays
    // open across calls.
    if ((database != null) && database.isOpen()) {
      database.close();
      database = null;
    }
    super.finalize();
  }

  /** Opens the database in read-only mode and invokes the relevant callback methods. */
  private SQLiteDatabase openReadableDatabase() {
    // Read-only opening skips all version handling, so onCreate, onUpgrade and onDowngrade never
    // run on this path. The file must already exist.
    SQLiteDatabase database = SQLiteDatabase.openDatabase(
        file.getAbsolutePath(), factory, SQLiteDatabase.OPEN_READONLY);
    onOpen(database);
    return database;
  }

  /** Opens the database using the specified file and cursor factory. */
  private SQLiteDatabase openWritableDatabase() {
    // Creates the file if it is absent. A new database reports version 0, which is what marks it
    // as fresh below.
    SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(file, factory);
    
    int currentVersion = database.getVersion();
    // SQLite's user_version is 0 until set, so an existing database whose version was never set is
    // also treated as fresh.
    boolean fresh = (currentVersion == 0);
    
    if (fresh) {
      onCreate(database);
      // With CURRENT_VERSION (-1), a fresh database is stamped 1 so that later opens do not treat
      // it as fresh again.
      if (version == CURRENT_VERSION) {
        // No version requested, we must start at 1.
        database.setVersion(1);
      } else {
        database.setVersion(version);
      }
    } else if (version != CURRENT_VERSION) {
      if (currentVersion < version) {
        // Runs before the new version is stored. If onUpgrade throws, the old version stays and
        // the upgrade is retried on the next open.
        onUpgrade(database, currentVersion, version);
        database.setVersion(version);
      } else if (currentVersion > version) {
        onDowngrade(database, currentVersion, version);
        database.setVersion(version);
      } // Otherwise both are the same, and we don't have to do anything.
    }
    
    // Called last, so subclasses see the database at its final version.
    onOpen(database);
    return database;
  }
  
//---------------------------------------------------------------------------------------------
// Lifecycle callback methods.
//---------------------------------------------------------------------------------------------

  /**
   * Invoked when the database is created for the first time.
   * Override this method to create your database.
   */
  protected void onCreate(SQLiteDatabase database) {}

  /**
   * Invoked each time the database is opened, after {@link #onCreate},
   * {@link #onUpgrade(SQLiteDatabase, int, int)} or {@link #onDowngrade(SQLiteDatabase, int, int)}
   * when those apply.
   */
  protected void onOpen(SQLiteDatabase database) {}
  
  /**
   * Invoked when the database is upgraded to a more recent version.
   */
  protected void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {}
  
  /**
   * Invoked when the database is downgraded to an earlier version.
   */
  protected void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {}

}
