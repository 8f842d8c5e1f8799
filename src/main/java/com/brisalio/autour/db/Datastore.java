/*
 * Persists the app's versioned model data in one static SQLite database plus a file-backed
 * snapshot entry table, and answers queries that mostly return only rows whose (id, version_id)
 * pair belongs to the active snapshot. start() must run before any query: it opens the entry table
 * and the database, recreates the database when its stored schema version differs from DB_VERSION,
 * starts CollectionHandler and LookupHandler, and caches the active site and snapshot ids. Every
 * model is stored as JSON in the generic version table; maps, files and annotations also get rows
 * in their own typed tables, and maps and annotations get per-language rows in _i18n tables.
 * Writes use statements compiled lazily per instance and released by finish(). The static fields
 * db, active_site, active_snapshot, language and purchasedTags are shared by every instance and
 * static method.
 */
package com.brisalio.autour.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Pair;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Supplier;
import com.google.common.collect.Lists;
import com.brisalio.autour.Autour;
import com.brisalio.autour.FullTextSearch;
import com.brisalio.util.Debug;
import com.brisalio.util.JSON;
import com.brisalio.util.Platform;
import com.brisalio.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles persisting all of the data used in Autour, and provides a number of
 * methods for querying the database.
 * The object graph for this application is somewhat complicated. In order to
 * avoid cycles, a particular model object can be reference by other objects
 * only by its unique ID and version ID. Thus, when doing anything with objects,
 * it's necessary to first extract the object from the database by ID.
 * This class handles fetching all objects from the database, and fetches only
 * versions of objects which exist within the currently active snapshot.
 */
public class Datastore {
	/**
	 * When false, beginTransaction, commitTransaction and rollbackTransaction do nothing, so
	 * callers can keep their transaction calls unchanged.
	 */
	private static final boolean TRANSACTIONS_ENABLED = true;
	private static final boolean DEBUG_DATASTORE = false;
	/**
	 * Keyed first by table name and then by column name; each pair holds the INSERT OR IGNORE
	 * statement (first) and the UPDATE statement (second) built by insert_or_update_i18n. Entries
	 * stay open until finish() closes them.
	 */
	private Map<String, Map<String, Pair<SQLiteStatement, SQLiteStatement>>> i18n_statement_cache;
	/**
	 * Each put_ statement is compiled on the first call of its put_ method and then reused; every
	 * parameter is rebound before each execution, so no value carries over from the previous row.
	 */
	private SQLiteStatement put_model_stmt;
	private SQLiteStatement put_map_stmt;
	private SQLiteStatement put_file_stmt;
	private SQLiteStatement put_annotation_stmt;
	private SQLiteStatement put_version_stmt;
	
	/**
	 * Cache filled by get_purchased_tags. A null value means the list must be reloaded, and
	 * set_tag_state sets it back to null after every change.
	 */
	private static ArrayList<String> purchasedTags = null;
	
	/**
	 * Field names under which the static block registers LookupHandler extractors; tourFromStopId
	 * queries the K_LOOKUP_STOP_TOUR index.
	 */
	public static final String K_LOOKUP_STOP_CODE = "code";
	public static final String K_LOOKUP_STOP_TOUR = "stops";
	
	/**
	 * Receives put_model for every version row this instance inserts successfully, so its indexes
	 * see the same JSON the version table stores.
	 */
	private LookupHandler lookupHandler = new LookupHandler();
	
	//
	// Databases and Helpers
	private static final int DB_VERSION = 16;
	/**
	 * open() compares state.version with DB_VERSION; on a mismatch the database file with this
	 * name is deleted and prime() builds it again, which discards all stored data.
	 */
	private static final String DATABASE_NAME = "autourDB";
	/**
	 * Single connection shared by every instance and static method. It is null until start() and
	 * again after stop(), so queries made outside that window fail.
	 */
	private static SQLiteDatabase db;
	private static Datastore.DatastoreOpenHelper dbhelper;
	
	
	
	
	//
	// static state information
	private static long active_site = -1;
	/**
	 * active_snapshot holds a snapshot's bundle id, and active_site holds a site's version_id; -1
	 * means not loaded. The getters reload them from the state table lazily and set them back to
	 * -1 when the referenced row is missing.
	 */
	private static long active_snapshot = -1;
	/**
	 * Language code spliced into the LEFT JOINs of get_map and get_annotation*, so titles come
	 * back only for this language. The accessors are synchronized, but the query methods read the
	 * field directly.
	 */
	private static String language = "";
	
	//
	// Snapshot entry table file. This contains the indexes of items allowed
	// into the SQL database.
	private static final String SNAPSHOT_ENTRY_FILENAME = ".snapshot_entry_table";
	/**
	 * Created once in open() and reopened on every start. It decides snapshot membership for
	 * snapshotItemExists, and clean_non_active prunes the bundles that are not active.
	 */
	private static SnapshotEntryTable snapshot_entry_table;

	/**
	 * Closes every compiled statement this instance created, including both statements of each
	 * cached i18n pair, then finishes the lookup handler. Call it only once the instance is done
	 * writing: the fields keep their closed statements, and each put_ method reuses any non-null
	 * statement.
	 */
	public void finish() {
		//
		// clean up all prepared statements
		if (put_model_stmt != null) {
			put_model_stmt.close();
		}
		if (put_map_stmt != null) {
			put_map_stmt.close();
		}
		if (put_file_stmt != null) {
			put_file_stmt.close();
		}
		if (put_annotation_stmt != null) {
			put_annotation_stmt.close();
		}
		if (put_version_stmt != null) {
			put_version_stmt.close();
		}
		
		if (i18n_statement_cache != null) {
			for (Map<String, Pair<SQLiteStatement, SQLiteStatement>> map : i18n_statement_cache.values()) {
				for (Pair<SQLiteStatement, SQLiteStatement> stmts : map.values()) {
					if (stmts.first != null) {
						stmts.first.close();
					}
					if (stmts.second != null) {
						stmts.second.close();
					}
				}
			}
		}
		
		lookupHandler.finish();
	}
	
	
	/**
	 * Begin a transaction
	 */
	public void beginTransaction() {
		if (TRANSACTIONS_ENABLED) {
			db.beginTransaction();
		}
	}
	
	/**
	 * Commit the transaction
	 */
	public void commitTransaction() {
		if (TRANSACTIONS_ENABLED) {
			// setTransactionSuccessful must come before endTransaction; without it Android rolls
			// the transaction back.
			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}
	
	/**
	 * End the transaction, but don't save the changes that were made.
	 */
	public void rollbackTransaction() {
		if (TRANSACTIONS_ENABLED) {
			// Ending without setTransactionSuccessful discards every change made since
			// beginTransaction.
			db.endTransaction();
		}
	}
	
	
	/**
	 * Writes one row per language entry of field into table, with name as the value column. It
	 * first tries INSERT OR IGNORE and falls back to UPDATE when the insert was skipped. Because
	 * the fallback marks the entry as successful, the result is true for every entry that does not
	 * throw, and an empty map writes nothing and returns true. table and name are concatenated
	 * into SQL text, so they must be identifiers chosen in code. Example: field {en=Hall,
	 * fr=Salle} for uid 5, version 9 targets rows (5, 9, en, Hall) and (5, 9, fr, Salle).
	 */
	private boolean insert_or_update_i18n(VersionedModel model,
			Map<String, String> field, String name, String table) {
		//
		// insert into the requested table, and substitute the value
		// where it already exists. The compiled statements are cached
		// per table and column.
		boolean success = true;
		SQLiteStatement insert = null;
		SQLiteStatement update = null;
		
		if (i18n_statement_cache == null) {
			i18n_statement_cache = new HashMap<String, Map<String,Pair<SQLiteStatement,SQLiteStatement>>>();
		}
		
		Map<String, Pair<SQLiteStatement, SQLiteStatement>> table_stmts = i18n_statement_cache.get(table);
		
		if (table_stmts == null) {
			table_stmts = new HashMap<String, Pair<SQLiteStatement,SQLiteStatement>>();
			i18n_statement_cache.put(table, table_stmts);
		}
		
		Pair<SQLiteStatement, SQLiteStatement> stmts = table_stmts.get(name);
		
		// Both statements are compiled only the first time a table and column pair is seen, then
		// reused for every later model.
		if (stmts == null) {
			// compile and insert
			StringBuilder query = new StringBuilder(100);
			query.append("INSERT OR IGNORE INTO ");
			query.append(table);
			query.append(" (id, version_id, language, ");
			query.append(name);
			query.append(") VALUES (?, ?, ?, ?);");
			insert = db.compileStatement(query.toString());
			
			query.setLength(0);
			query.append("UPDATE ");
			query.append(table);
			query.append(" SET ");
			query.append(name);
			query.append(" = ? ");
			query.append("WHERE id = ? AND version_id = ? AND language = ?");
			update = db.compileStatement(query.toString());
			
			stmts = new Pair<SQLiteStatement, SQLiteStatement>(insert, update);
			
			table_stmts.put(name, stmts);
		}
		
		insert = stmts.first;
		update = stmts.second;
		
		for (Map.Entry<String, String> e : field.entrySet()) {
			boolean s_success = false;
			String language = e.getKey();
			String value = e.getValue();
			
			insert.bindLong(1, model.uid);
			insert.bindLong(2, model.version_id);
			insert.bindString(3, language);
			insert.bindString(4, value);
			
			// executeInsert gives -1 when OR IGNORE skipped the row, for example on a key conflict
			// with an existing (id, version_id, language) row in map_i18n. Only then does the
			// UPDATE run.
			s_success = insert.executeInsert() != -1;
			
			if (!s_success) {
				// update
				update.bindString(1, value);
				update.bindLong(2, model.uid);
				update.bindLong(3, model.version_id);
				update.bindString(4, language);
				
				update.execute();
				s_success = true;
			}
			
			success &= s_success;
		}
		
		return success;
	}
	
	static DatastoreOpenHelper helper;
	
	/**
	 * Per-result tally for getIdsByQuery: data is a result id, count is how many keywords matched
	 * it, and found marks whether the current keyword has already counted it. A Counter is created
	 * on an id's first match, so it starts with count 1 and found true.
	 */
	private static class Counter<T> {
		public T data;
		public int count;
		public boolean found;
		public Counter(T d){
			data=d;
			count=1;
			found=true;
		}
	}
	
	/**
	 * Prunes everything outside the active site and snapshot. It deletes the other site rows,
	 * every application_configuration row except the active one, the other snapshot rows and
	 * entry-table bundles, and then each version not in the active snapshot through delete_model.
	 * Last, it deletes the on-disk files of file rows whose content_language is outside the kept
	 * set. alang true keeps every configured language; false keeps only get_language(). It returns
	 * early when no site or snapshot id is loaded.
	 */
	public void clean_non_active(boolean alang) {
		if (active_snapshot < 0 || active_site < 0) {
			// there's nothing to clean
			return;
		}

		// Must not be null: its uid, version_id and languages are read below without a check.
		ApplicationConfiguration confg = get_active_application_configuration();

		StringBuilder query;
		int i = 0;
		boolean success = true;

		long uid;
		long version_id;
		
		//
		// clean the site table
		String selection = "version_id != ?";
		String[] selectionArgs = {Long.toString(active_site)};
		
		db.delete("site", selection, selectionArgs);
		
		//
		// clean up the application_configuration table
		selection = "NOT (id = ? AND version_id = ?)";
		String[] selectionArgs2 = {Long.toString(confg.uid), Long.toString(confg.version_id)};
		db.delete("application_configuration", selection, selectionArgs2);
		
		//
		// clean up the snapshot table and the snapshot entry table
		selection = "bundle_id != ?";
		String[] selectionArgs3 = {Long.toString(active_snapshot)};
		db.delete("snapshot", selection, selectionArgs3);
		
		// After this, the entry table keeps only the active bundle, so the membership checks in
		// the loop below test against active_snapshot alone.
		snapshot_entry_table.deleteAllNotInBundle(active_snapshot);
		
		//
		// iterate over the version table, and delete values for items
		// not in the active snapshot
		i = 0;
		// The per-row deletes in the loop commit together in commitTransaction.
		beginTransaction();
		Cursor cursor;
		query = new StringBuilder();
		query.append("SELECT id, version_id");
		query.append(" FROM version");
		cursor = db.rawQuery(query.toString(), null);
		if (cursor.moveToFirst()) {
			while(true) {
				uid = cursor.getLong(0);
				version_id = cursor.getLong(1);

				// Membership is checked against active_snapshot together with the current
				// purchased tags, the same test every read uses, so whatever is deleted here could
				// no longer be read anyway.
				if (!snapshotItemExists(uid, version_id)) {
					success &= delete_model(uid, version_id);
				}
				
				if (!cursor.moveToNext()) {
					break;
				}
				
				i += 1;
				// i counts rows after the first, so the call happens once 500 rows are done
				// (before row 501), then after 1000, and so on.
				if (i % 500 == 0) {
					Autour.getActivityContext().sleepIfAppStarted(500);
				}
			}
		}
		cursor.close();
		commitTransaction();
		
		//
		// clean out file data for all files not in this language
		String languages = "('',";
		
		if (alang) {
			// all languages
			for (i = 0; i < confg.languages.size(); i += 1) {
				String l = String.format("'%s'", confg.languages.get(i));
				languages += l;
				if (i + 1 < confg.languages.size()) {
					languages += ",";
				}
			}
		} else {
			// just this language
			languages += String.format("'%s'", get_language());
		}
		
		languages += ")";
		
		query = new StringBuilder();
		// Only the files on disk are deleted in this loop; the file table rows stay. Any
		// exception, including one from a null get_file result, is swallowed so that one bad row
		// does not stop the scan.
		query.append(String.format(
				"SELECT id, version_id FROM file WHERE content_language NOT IN %s",
				languages));
		cursor = db.rawQuery(query.toString(), null);
		i = 0;
		if (cursor.moveToFirst()) {
			while(true) {
				uid = cursor.getLong(0);
				version_id = cursor.getLong(1);
				
				// delete that files file
				try {
					FileVersion file = get_file(uid, version_id);
					String fpath = file.get_path();
					if (Platform.fileExists(fpath)) {
						Platform.deleteFile(fpath);
					}
				} catch (Exception e) {
					// don't delete that file
				}
				
				if (!cursor.moveToNext()) {
					break;
				}
				
				i += 1;
				if (i % 500 == 0) {
					Autour.getActivityContext().sleepIfAppStarted(500);
				}
			}
		}
		cursor.close();
	}

	/**
	 * Opens DATABASE_NAME at DB_VERSION. onCreate builds the schema through prime, and onUpgrade
	 * is empty because open() deletes and recreates the file whenever the stored version does not
	 * match.
	 */
	private static class DatastoreOpenHelper extends SQLiteOpenHelper {
		
		DatastoreOpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DB_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			prime(db);
		}
	    @Override        
	    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    	//
	    	// nothing to do here; open() recreates the database when the
	    	// stored version doesn't match
	    }
	    
	}
	
	/**
	 * Creates every table and index on an empty database and seeds the single state row with site
	 * 0, snapshot 0 and DB_VERSION, which open() reads back to check the schema. Only device uses
	 * IF NOT EXISTS, so the other statements throw on a database that already has these tables;
	 * this runs only from onCreate.
	 */
	static void prime(SQLiteDatabase db) {
		StringBuilder qb;
		String query;
		
		query = "CREATE TABLE IF NOT EXISTS device (device_id, tags)";
		db.execSQL(query);
		
		// The site table has no key; put_site deletes by version_id before inserting to keep one
		// row per version.
		query = "CREATE TABLE site";
		qb = new StringBuilder();
		qb.append("(id INTEGER, version_id INTEGER, name TEXT, tags TEXT");
		qb.append(", staging_id INTEGER, staging_id_min INTEGER, production_id INTEGER, production_id_min INTEGER");
		qb.append(", min_version TEXT");
		qb.append(")");
		query += qb.toString();
		db.execSQL(query);
		
		query = "CREATE TABLE application_configuration (id INTEGER, version_id INTEGER, tags TEXT, languages TEXT, home_link TEXT, home_link_tablet TEXT)";
		db.execSQL(query);
		
		query = "CREATE TABLE snapshot (bundle_id INTEGER, configuration_id INTEGER, configuration_version_id INTEGER, language TEXT, state INTEGER, num_items INTEGER, PRIMARY KEY (bundle_id))";
		db.execSQL(query);
		
		// The (id, version_id) key lets get_file(uid, version_id) and delete_file address exactly
		// one row.
		query = "CREATE TABLE file (id INTEGER, version_id INTEGER, name TEXT, tags TEXT, key TEXT, content_language TEXT, content_type TEXT, mandatory INTEGER, PRIMARY KEY(id, version_id))";
		db.execSQL(query);
		
		query = "CREATE INDEX idx_file_id ON file(id)";
		db.execSQL(query);
		
		query = "CREATE INDEX idx_file_name ON file(name)";
		db.execSQL(query);
		
		query = "CREATE TABLE map (id INTEGER ASC, version_id INTEGER, name TEXT, tags TEXT, touch_regions TEXT, image TEXT)";
		db.execSQL(query);
		
		//
		// localizable data tables
		query = "CREATE TABLE map_i18n (id INTEGER, version_id INTEGER, language TEXT, title TEXT, PRIMARY KEY(id, version_id, language))";
		db.execSQL(query);
		
		query = "CREATE TABLE annotation (id INTEGER, version_id INTEGER, name TEXT, tags TEXT, image TEXT, link TEXT";
		query += ", map INTEGER, position_x REAL, position_y REAL, PRIMARY KEY(id, version_id))";
		db.execSQL(query);
		
		query = "CREATE TABLE annotation_i18n (id INTEGER, version_id INTEGER, language TEXT, title TEXT)";
		db.execSQL(query);
		
		//
		// a tiny key-value store
		query = "CREATE TABLE store (key TEXT PRIMARY KEY, value TEXT)";
		db.execSQL(query);
		
		//
		// a place to keep track of full state outside of SharedPreferences
		// write to this to change our state
		query = "CREATE TABLE state (site_id INTEGER, snapshot_id INTEGER, version INTEGER)";
		db.execSQL(query);
		// The stored version is what open() compares with DB_VERSION on every start.
		query = String.format("INSERT INTO state (site_id, snapshot_id, version) VALUES (0, 0, %d)", DB_VERSION);
		db.execSQL(query);
		
		//
		// a collection of generic versions. Guaranteed to have a unique version
		// ID
		query = "CREATE TABLE version (id INTEGER, version_id INTEGER, type TEXT, name TEXT, tags TEXT, content TEXT, PRIMARY KEY(id, version_id));";
		db.execSQL(query);
		query = "CREATE INDEX idx_version ON version(id, version_id);";
		db.execSQL(query);
		query = "CREATE INDEX idx_version_type ON version(type);";
		db.execSQL(query);
		
		
		//
		// which tags have we purchased?
		query = "CREATE TABLE purchased_tags (tag TEXT PRIMARY KEY, state INTEGER)";
		db.execSQL(query);
		
	}
	
	/**
	 * Opens the entry table first, then the database, and reads state.version. If that read throws
	 * an SQLiteException (for example, no state table) or returns anything other than DB_VERSION,
	 * it closes the connection, deletes the database file and reopens it, so onCreate runs prime
	 * on an empty file. Example: a file stored at version 15 is deleted and rebuilt at 16, losing
	 * its contents.
	 */
	private static void open() {
		//
		// open the snapshot entries table
		if (snapshot_entry_table == null) {
			snapshot_entry_table = new SnapshotEntryTable(SNAPSHOT_ENTRY_FILENAME);
		}
		snapshot_entry_table.open();
		
		//
		// open and attach the database
		dbhelper = new DatastoreOpenHelper(Autour.getActivityContext());
		db = dbhelper.getWritableDatabase();
		
		// Stays -1 when the query throws, which forces the database to be recreated below.
		int sqlite_version = -1;
		try {
			String query = "SELECT version FROM state";
			Cursor cursor = db.rawQuery(query, null);
			cursor.moveToFirst();
			
			sqlite_version = cursor.getInt(0);
			
			cursor.close();
		} catch (SQLiteException e) {
			// invalid version number
		}
		
		// if the version number doesn't match the one we expect, nuke the
		// database and start over
		if (sqlite_version != DB_VERSION) {
			db.close();
			db = null;
			dbhelper.close();
			dbhelper = null;
			
			Autour.getActivityContext().deleteDatabase(DATABASE_NAME);
			
			dbhelper = new DatastoreOpenHelper(Autour.getActivityContext());
			db = dbhelper.getWritableDatabase();
		}
	}
	
	/**
	 * Does nothing while db is open, so repeated calls are harmless. open() must come first so the
	 * handlers receive a live connection; the two getters then load active_site and
	 * active_snapshot, resetting each to -1 when its row is missing.
	 */
	public static void start() {
		if (db == null) {
			open();
			CollectionHandler.start(db);
			
			// precache information about the currently active site and snapshot
			Datastore.get_active_site();
			Datastore.get_active_snapshot();

			// start the lookup handler
			LookupHandler.start(db);
		}
	}
	
	/**
	 * Releases the connection, then the handlers and the entry table. Leaving db null lets a later
	 * start() reopen everything.
	 */
	private static void close() {
		db.close();
		db = null;
		dbhelper.close();
		dbhelper = null;
		
		CollectionHandler.stop();
		LookupHandler.stop();
		
		snapshot_entry_table.close();
	}
	
	public static void stop() {
		close();
	}
	
	/**
	 * Loads site_id from the state row on the first call or after a reset, then returns the
	 * matching site, or null. A missing site sets active_site back to -1, so the next call rereads
	 * the state row. On a fresh database the state row holds 0, so null comes back until a site
	 * with version_id 0 exists or set_active_site runs.
	 */
	public static Site get_active_site() {
		if (active_site < 0) {
			String query = "SELECT site_id FROM state";
			Cursor cursor = db.rawQuery(query, null);
			cursor.moveToFirst();
			active_site = cursor.getLong(0);
			cursor.close();
		}
		
		Site site = get_site(active_site);
		Debug.print("get_active_site() selected site_id " + active_site + " site " + site, false);

		if (site == null) {
			active_site = -1;
		}
		
		return site;
	}

	/**
	 * Resolves through the active snapshot's configuration id pair; null when there is no active
	 * snapshot or no matching configuration row.
	 */
	public static ApplicationConfiguration get_active_application_configuration() {
		Snapshot snap = get_active_snapshot();
		if (snap == null) {
			return null;
		}
		
		ApplicationConfiguration confg = null;
		confg = Datastore.get_application_configuration(
				snap.configuration_id, snap.configuration_version_id);
		
		return confg;
	}
	
	/**
	 * Uses the same lazy load and reset as get_active_site, but keyed by bundle id:
	 * active_snapshot is compared with -1 and passed to get_snapshot.
	 */
	public static Snapshot get_active_snapshot() {
		if (active_snapshot == -1) {
			String query = "SELECT snapshot_id FROM state";
			Cursor cursor = db.rawQuery(query, null);
			cursor.moveToFirst();
			active_snapshot = cursor.getLong(0);
			cursor.close();
		}
		
		Snapshot snapshot = get_snapshot(active_snapshot);
		
		//
		// the snapshot doesn't actually exist in the database
		if (snapshot == null) {
			active_snapshot = -1;
		}
		
		return snapshot;
	}
	
	/**
	 * Reads the first device row; set_active_device keeps at most one. Returns null when the table
	 * is empty.
	 */
	public static Device get_active_device() {
		Device device = null;
		String query = String.format(
				"SELECT device_id, tags FROM device");
		Cursor cursor = db.rawQuery(query, null);
		cursor.moveToFirst();
		
		if (cursor.getCount() > 0) {
			device = new Device();
			
			device.device_id = cursor.getString(0);
			device.tags = cursor.getString(1);
		}
		cursor.close();
		
		return device;
	}
	
	/**
	 * Get the currently active language, or empty if no language is set.
	 * @return
	 */
	synchronized static public String get_language() {
		return language;
	}
	
	/**
	 * Set the currently active language for localization purposes
	 * @param language
	 */
	synchronized static public void set_language(String language) {
		Datastore.language = language;
	}
	
	/****
	 * Set the active site
	 * @param site
	 */
	static public void set_active_site(Site site) {
		if (site != null) {
			ContentValues values = new ContentValues(1);
			values.put("site_id", site.version_id);
			db.update("state", values, null, null);
			
			active_site = site.version_id;
		}
	}
	
	/**
	 * Stores snapshot.uid, which is the bundle_id that get_snapshot filters on. A null snapshot is
	 * ignored.
	 */
	public static void set_active_snapshot(Snapshot snapshot) {
		if (snapshot != null) {
			ContentValues values = new ContentValues(1);
			values.put("snapshot_id", snapshot.uid);
			db.update("state", values, null, null);
			
			active_snapshot = snapshot.uid;
		}
	}
	
	/**
	 * Deleting first keeps the device table at a single row for get_active_device. device must not
	 * be null.
	 */
	public static void set_active_device(Device device) {
		final String stmt = "DELETE from device;";
		db.execSQL(stmt);
		ContentValues values = new ContentValues(2);
		values.put("tags", device.tags);
		values.put("device_id", device.device_id);
		db.insert("device", null, values);
	}
	
	/**
	 * get site by version ID
	 * @param version_id
	 * @return
	 */
	public static Site get_site(long version_id) {
		Cursor cursor;
		Site site = null;

		String[] cols = { "id", "version_id", "name", "tags", "staging_id", "staging_id_min", "production_id", "production_id_min", "min_version" };
		String selection = "version_id = ?";
		String[] selectionArgs = { Long.toString(version_id) };

		cursor = db.query("site", cols, selection, selectionArgs, null, null, null);
		if (cursor.moveToFirst() == false) {
			cursor.close();
		} else {

			site = new Site();

			site.uid = cursor.getLong(0);
			site.version_id = cursor.getLong(1);
			site.name = cursor.getString(2);
			site.tags = cursor.getString(3);
			site.staging_id = cursor.getLong(4);
			site.staging_id_min = cursor.getLong(5);
			site.production_id = cursor.getLong(6);
			site.production_id_min = cursor.getLong(7);
			site.min_version = cursor.getString(8);

			cursor.close();

		}

		return site;
	}
	
	/**
	 * put the site in the database. This will overwrite old entries.
	 */
	public static boolean put_site(Site item) {
		// replace returns -1 on failure; a null item returns false without touching the table.
		boolean success = false;

		if (item != null) {
			ContentValues values = new ContentValues(9);
			values.put("id", item.uid);
			values.put("version_id", item.version_id);
			values.put("name", item.name);
			values.put("tags", item.tags);
			values.put("staging_id", item.staging_id);
			values.put("staging_id_min", item.staging_id_min);
			values.put("production_id", item.production_id);
			values.put("production_id_min", item.production_id_min);
			values.put("min_version", item.min_version);
			
			Debug.print("putting site " + values, false);
			
			// The site table has no key, so an existing row with this version id is removed first.
			db.delete("site", "version_id = ?", new String[] { Long.toString(item.version_id) });
			success = db.replace("site", null, values) != -1;
		}
		
		return success;
	}

	/**
	 * get the application configuration by its uid and version id
	 * @param uid
	 * @param version_id
	 * @return
	 */
	public static ApplicationConfiguration get_application_configuration(long uid, long version_id) {
		Cursor cursor;
		
		String[] cols = {"id", "version_id",
				"tags", "languages", "home_link", "home_link_tablet"};
		String selection = "id = ? AND version_id = ?";
		String[] selectionArgs = { Long.toString(uid), Long.toString(version_id) };
		
		cursor = db.query("application_configuration", cols, selection, selectionArgs, null, null, null);
		
		if (cursor.moveToFirst()) {
			ApplicationConfiguration application_configuration =
				new ApplicationConfiguration();
			
			application_configuration.uid = cursor.getLong(0);
			application_configuration.version_id = cursor.getLong(1);
			
			application_configuration.tags = cursor.getString(2);

			//
			// demarshall the comma-separated languages list
			String l = cursor.getString(3);
			String[] langs = l.split(",");
			for (String lang : langs) {
				application_configuration.languages.add(lang.trim());
			}

			application_configuration.home_link = cursor.getString(4);
			application_configuration.home_link_tablet = cursor.getString(5);
			
			cursor.close();
			return application_configuration;
		} else {
			cursor.close();
			return null;
		}
	}
	
	/**
	 * store the application configuration in the database
	 * @param item
	 */
	public static boolean put_application_configuration(ApplicationConfiguration item) {
		boolean success = false;
		
		if (item != null) {
			//
			// marshall the comma-separated languages list
			String languages = "";
			for (int i = 0; i < item.languages.size(); i += 1) {
				languages += item.languages.get(i);
				if (i + 1 < item.languages.size()) {
					languages += ",";
				}
			}
			
			ContentValues values = new ContentValues(5);
			
			values.put("id", item.uid);
			values.put("version_id", item.version_id);
			values.put("tags", item.tags);
			values.put("languages", languages);
			values.put("home_link", item.home_link);
			values.put("home_link_tablet", item.home_link_tablet);
			// The table has no key, so an existing row with this id and version id is removed first.
			db.delete("application_configuration", "id = ? AND version_id = ?",
					new String[] { Long.toString(item.uid), Long.toString(item.version_id) });
			success = db.replace("application_configuration", null, values) != -1;
		}
		
		return success;
	}
	
	/**
	 * get the snapshot by uid
	 * @param uid
	 * @return
	 */
	public static Snapshot get_snapshot(long uid) {
		Cursor cursor;
		
		Snapshot item = null;
		
		String[] cols = { "configuration_id", "configuration_version_id",
				"num_items", "language", "state" };
		String selection = "bundle_id = ?";
		String[] selectionArgs = { Long.toString(uid) };
		
		cursor = db.query("snapshot", cols, selection, selectionArgs, null, null, null);
		if (cursor.moveToFirst() == false) {
			cursor.close();
		} else {
			
			item = new Snapshot();
			
			item.uid = uid;
			item.configuration_id = cursor.getLong(0);
			item.configuration_version_id = cursor.getLong(1);
			item.item_count = (int)cursor.getLong(2);
			item.language = cursor.getString(3);
			item.state = (int)cursor.getLong(4);
			
			cursor.close();
		}

		return item;
	}
	
	/**
	 * put the snapshot object in the database
	 * @param item
	 */
	public static boolean put_snapshot(Snapshot item) {
		boolean success = false;
		
		if (item != null) {
			ContentValues values = new ContentValues(9);
			values.put("bundle_id", item.uid);
			values.put("configuration_id", item.configuration_id);
			values.put("configuration_version_id", item.configuration_version_id);
			values.put("num_items", item.item_count);
			values.put("language", item.language);
			values.put("state", item.state);
			success = db.replace("snapshot", null, values) != -1;
		}
		
		return success;
	}

	/**
	 * get a single snapshot item from the snapshot entry table. Doesn't do
	 * any checking on the active device/current time/etc. If such checking
	 * is desired, see snapshotItemExists
	 * @param bundle_id
	 * @param item_id
	 * @return
	 */
	public static SnapshotItem get_snapshot_item(long bundle_id, long item_id) {
		// Returns null when the entry table has no such item; otherwise cached is set to true when
		// a version row exists for the item's pair, and left as the table returned it when none
		// does.
		SnapshotItem item =
			snapshot_entry_table.getSnapshotItem(bundle_id, item_id);

		if (item != null) {
			// check if it's cached
			// Note: a little hacky, there's gotta be a way to do this query in
			// a more index-friendly way
			Cursor cursor;

			String[] cols = {"type"};
			String where = "id = ? AND version_id = ?";
			String[] args = {
					item.uid+"",
					item.version_id+""
			};

			cursor = db.query("version", cols, where, args, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					item.cached = true;
				}
				cursor.close();
			}
		}

		return item;
	}
	
	/**
	 * get a list of snapshot items from the snapshot entry table. Doesn't do any
	 * checking on the active device/current time/etc.
	 * @param bundle_id
	 * @return
	 */
	public static List<SnapshotItem> get_snapshot_items(long bundle_id, int offset, int length) {
		// Compiles one statement and reuses it for every item. simpleQueryForString throws
		// SQLiteDoneException, a subclass of SQLiteException, when no row matches; the catch
		// leaves cached unchanged for that item.
		Debug.print("getting snapshot items at " + offset + " length " + length, false);
		List<SnapshotItem> items =
			snapshot_entry_table.getSnapshotItems(bundle_id, offset, length);
		
		//
		// check if each is cached	
		// Note: a little hacky, there's gotta be a way to do this query in
		// a more index-friendly way
		String query = String.format(
				"SELECT type FROM version WHERE id = ? AND version_id = ?;");
		SQLiteStatement stmt = db.compileStatement(query);
		for (SnapshotItem item : items) {
			String type = null;
			stmt.bindLong(1, item.uid);
			stmt.bindLong(2, item.version_id);
			try {
				type = stmt.simpleQueryForString();
				if (type != null) {
					item.cached = true;
				}
			} catch (SQLiteException e) {
				// nothing
			}
		}
		stmt.close();
		
		return items;
	}
	
	/**
	 * Parsing and storage of the bundle data happen in the entry table; its result is passed
	 * through.
	 */
	public static boolean load_snapshot_entries(Snapshot snapshot,
			byte[] snapshot_data) {
		return snapshot_entry_table.addSnapshot(snapshot, snapshot_data);
	}
	
	/**
	 * Tests against active_snapshot; the result is false while that id is -1, so nothing counts as
	 * present before a snapshot is loaded.
	 */
	public static boolean snapshotItemExists(long uid, long version_id) {
		return snapshotItemExists(uid, version_id, active_snapshot);
	}

	/**
	 * A negative snapshot_id returns false without consulting the entry table; otherwise the
	 * current purchased tags are passed along with the pair.
	 */
	static boolean snapshotItemExists(long uid, long version_id, long snapshot_id) {
		if (snapshot_id < 0) {
			return false;
		} else {
			Collection<String> purchased_tags = get_purchased_tags();
			return snapshot_entry_table.snapshotItemExists(
					uid, version_id, snapshot_id, purchased_tags);
		}
	}
	
	/**
	 * Loaded once and cached until set_tag_state clears it. Tags whose state is PURCHASED or
	 * FULLY_DOWNLOADED are included.
	 */
	public static synchronized Collection<String> get_purchased_tags() {
		// The >= test relies on declaration order: PURCHASED and FULLY_DOWNLOADED follow DISABLED,
		// and reordering TagState changes which rows count. The cached list itself is returned, so
		// callers must not modify it.
		if (purchasedTags == null) {
			purchasedTags = new ArrayList<String>();
			String query = "SELECT tag FROM purchased_tags WHERE state >= " + TagState.PURCHASED.ordinal();
			Cursor cursor = db.rawQuery(query, new String[] {});
			
			while (cursor.moveToNext()) {
				purchasedTags.add(cursor.getString(0));
			}
			
			cursor.close();
		}
		return purchasedTags;
	}
	
	
	/**
	 * Ordinals are stored in purchased_tags.state, so the declaration order is part of the stored
	 * format.
	 */
	public static enum TagState {
		DISABLED,
		PURCHASED,
		FULLY_DOWNLOADED
	}
	

	/**
	 * check whether a model exists in the database for the active device.
	 * doesn't check other device criteria, such as current time
	 * @param uid
	 * @param version_id
	 * @return
	 */
	public static boolean exists_model(long uid, long version_id) {
		// Checks only the version table; there is no snapshot test.
		String query = "SELECT 1 FROM version WHERE id = ? AND version_id = ?";
		String[] args = {
			Long.toString(uid),
			Long.toString(version_id),
		};
		
		Cursor cursor = db.rawQuery(query, args);
		boolean found = cursor.moveToFirst();
		cursor.close();
		return found;
	}
	
	/**
	 * Walks the cursor from its first row and stops on the first match, leaving the cursor on that
	 * row for the caller to read. A non-negative version_id matches the vid_col value exactly,
	 * with no snapshot check; a negative one accepts the first row whose pair is in snapshot_id.
	 * uid_col 0 means use the uid argument; any other value reads the uid from that column, as
	 * get_version_by_name does with column 2. Example: version_id -1 over rows with versions 3 and
	 * 7, where only 7 is in the snapshot, stops on 7. Returns false on an empty cursor or when
	 * nothing matches.
	 */
	private static boolean advance_cursor_to_version_id(Cursor cursor,
			int vid_col, long uid, int uid_col, long version_id, long snapshot_id) {
		// iterate over the returned items until we find one in the
		// snapshot entry table
		if (cursor.moveToFirst()) {
			while (true) {
				if (uid_col != 0) {
					uid = cursor.getLong(uid_col);
				}
				
				long version_id_row = cursor.getLong(vid_col);
				
				if ((version_id < 0 && snapshotItemExists(uid, version_id_row, snapshot_id))
						|| version_id == version_id_row) {
					return true;
				}
				
				if (!cursor.moveToNext()) {
					return false;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Maps each model class to the string stored in version.type. It is filled by the static
	 * block, and typeFor and typeForNamed search its values.
	 */
	private static final Map<Class<? extends VersionedModel>, String> typeNames =
		new HashMap<Class<? extends VersionedModel>, String>();
	
	/**
	 * Takes the type string of the first version row with this id, then scans the registrations
	 * for it. Returns null when no row exists or its type is unregistered, for example file or
	 * annotation.
	 */
	public static Class<? extends VersionedModel> typeFor(long uid) {
		final String type = model_lookup_type(uid);
		
		for (Map.Entry<Class<? extends VersionedModel>, String> typeEntry : typeNames.entrySet())
		{
			if (typeEntry.getValue().equals(type))
				return typeEntry.getKey();
		}
		
		// type not found
		
		return null;
	}
	
	public static Class<? extends VersionedModel> typeForNamed(String name) {
		final String type = model_lookup_type_by_name(name);

		for (Map.Entry<Class<? extends VersionedModel>, String> typeEntry : typeNames.entrySet())
		{
			if (typeEntry.getValue().equals(type))
				return typeEntry.getKey();
		}
		
		return null;
	}

	/**
	 * Uses the first row for the id, regardless of version or snapshot.
	 */
	private static String model_lookup_type(long uid) {
		Cursor cursor;
		String type = null;
		
		String[] cols = { "type" };
		String selection = "id = ?";
		String[] selectionArgs = { Long.toString(uid) };
		
		cursor = db.query("version", cols, selection, selectionArgs, null, null, null);
		
		if (cursor.moveToFirst() == false) {
			cursor.close();
		} else {
			type = cursor.getString(0);
			cursor.close();
		}
		
		return type;
	}
	
	private static String model_lookup_type_by_name(String name) {
		Cursor cursor;
		String type = null;
		
		String[] cols = { "type" };
		String selection = "name = ?";
		String[] selectionArgs = { name };
		
		cursor = db.query("version", cols, selection, selectionArgs, null, null, null);
		
		if (cursor.moveToFirst() == false) {
			cursor.close();
		} else {
			type = cursor.getString(0);
			cursor.close();
		}
		
		return type;
	}
	
	
	/**
	 * Stores model.prop_save() as the content JSON and, on success, hands the same JSON to the
	 * lookup handler. name and tags must be non-null, because bindString rejects null values.
	 */
	private boolean put_model(VersionedModel model, String type) {
		boolean success = false;
		JSONObject json;
		
		if (put_model_stmt == null) {
			String query =
				"INSERT INTO version (id, version_id, type, name, tags, content)"
				+ " VALUES (?, ?, ?, ?, ?, ?);";
			put_model_stmt = db.compileStatement(query);
		}
		
		SQLiteStatement sql = put_model_stmt;
		sql.bindLong(1, model.uid);
		sql.bindLong(2, model.version_id);
		sql.bindString(3, type);
		sql.bindString(4, model.name);
		sql.bindString(5, model.tags);
		json = model.prop_save();
		sql.bindString(6, JSON.toJSON(json));
		
		success = sql.executeInsert() != -1;
		
		if (success) {
			lookupHandler.put_model(model.uid, model.version_id, type, json);
		}
		
		return success;
	}
	
	/**
	 * Runs only when some version row exists for the id, since the type lookup ignores the
	 * version. It removes the version row, then the typed-table rows chosen by type, then the
	 * lookup entries. The result is false when any of these deletes removed nothing.
	 */
	private static boolean delete_model(long uid, long version_id) {
		boolean success = false;
		
		String type = null;
		type = model_lookup_type(uid);
		
		// only perform the delete if there's an object to delete
		if (type != null) {
			success = true;
		
			String selection = "id = ? AND version_id = ?";
			String[] selectionArgs = { Long.toString(uid), Long.toString(version_id) };
			
			success &= db.delete("version", selection, selectionArgs) > 0;
			
			if ("file".equals(type)) {
				success &= delete_file(uid, version_id); 
			} else if ("map".equals(type)) {
				success &= delete_map(uid, version_id);
			} else if ("annotation".equals(type)) {
				success &= delete_annotation(uid, version_id);
			}
			
			LookupHandler.delete_model(uid, version_id);
		}
		
		return success;
	}
	
	/**
	 * Deletes the _i18n rows before the main rows. The result is false if either delete removed
	 * zero rows, so a map without any title rows reports false even though its map row was
	 * removed.
	 */
	private static boolean delete_model_table_data(String table, long uid,
			long version_id) {
		boolean success = true;
		
		String[] selectionArgs = { Long.toString(uid), Long.toString(version_id) };
		
		success &= db.delete(table + "_i18n", "id = ? AND version_id = ?", selectionArgs) > 0;
		success &= db.delete(table, "id = ? AND version_id = ?", selectionArgs) > 0;
		
		return success;
	}
	
	public static SiteMap get_map(long uid) {
		return get_map(uid, -1, true);
	}
	
	public static SiteMap get_map(long uid, long version_id, boolean limit_to_snapshot) {
		return get_map(uid, version_id, limit_to_snapshot, "");
	}
	
	/**
	 * Joins titles for the current language and adds a filter only for a positive uid, a positive
	 * version_id or a non-empty name, each later filter prefixed with AND. At least one must be
	 * set, because WHERE is always appended. Example: uid 12 with name "Floor 1" yields WHERE
	 * map.id = 12 AND name = 'Floor 1', with the name quoted by sqlEscapeString.
	 */
	public static SiteMap get_map(long uid, long version_id, boolean limit_to_snapshot, String name) {
		String query;
		Cursor cursor;
		
		query = "SELECT map.id, map.version_id, title, name, tags, touch_regions, image";
		query += " FROM map";
		
		query += String.format(" LEFT JOIN map_i18n ON map.id = map_i18n.id" +
				" AND map.version_id = map_i18n.version_id" +
				" AND map_i18n.language = '%s'", language);
		
		query += " WHERE";
		
		String where = "";
		
		if (uid > 0) {
			where += String.format(" %s map.id = %d", where.length() > 0 ? " AND" : "", uid);
		}
		
		if (version_id > 0) {
			where += String.format(" %s map.version_id = %d", where.length() > 0 ? " AND" : "", version_id);
		}
		
		if (name.length() > 0) {
			where += String.format(" %s name = %s", where.length() > 0 ? " AND" : "",
					DatabaseUtils.sqlEscapeString(name));
		}
		
		query += where;
		
		cursor = db.rawQuery(query, null);
		
		if (cursor.moveToFirst()) {
			SiteMap m = new SiteMap();
			
			m.uid = cursor.getLong(0);
			m.version_id = cursor.getLong(1);
			
			// Skips rows until one whose pair is in the active snapshot, in the order SQLite
			// returns them; there is no ORDER BY. Returns null when no row qualifies.
			if (limit_to_snapshot) {
				// try to move to the highest version in the snapshot
				while (!snapshotItemExists(m.uid, m.version_id)) {
					if (!cursor.moveToNext()) {
						cursor.close();
						return null;
					}
					
					m.uid = cursor.getLong(0);
					m.version_id =cursor.getLong(1);
				}
			}
			
			// Stored under the current language; the value is null when no i18n row exists for it,
			// because of the LEFT JOIN.
			m.title.put(language, cursor.getString(2));
			m.name = cursor.getString(3);
			m.tags = cursor.getString(4);
			
			// read the touch regions
			String touch = cursor.getString(5);
			int start = 0;
			int end = 0;
			while(start >= 0) {
				start = touch.indexOf("(", end);
				if (start < 0) {
					break;
				}
				
				end = touch.indexOf(")", start);
				if (end < 0) {
					break;
				}
				
				String token = touch.substring(start + 1, end);
				String[] tokens = token.split(",");
				
				SiteMap.TouchRegion r = m.newTouchRegion();
				
				try {
					r.x = Float.parseFloat(tokens[0].trim());
					r.y = Float.parseFloat(tokens[1].trim());
					r.w = Float.parseFloat(tokens[2].trim());
					r.h = Float.parseFloat(tokens[3].trim());
				} catch (NumberFormatException e) {
					continue;
				}
				r.link = tokens[4].trim();
				
				// attach the touch region to the map
				m.touch_regions.add(r);
			}
			
			m.image = cursor.getString(6);
			
			cursor.close();
			
			return m;
		} else {
			// return nothing
			cursor.close();
			return null;
		}
	}
	
	public static SiteMap get_map(String name) {
		return get_map(-1, -1, true, name);
	}
	
	/**
	 * Writes the version row, the map row, then the titles. Each result is ANDed into success, so
	 * one failure makes the result false but the later steps still run.
	 */
	public boolean put_map(SiteMap item) {
		boolean success = false;

		if (item != null) {
			if (put_map_stmt == null) {
				String query =
					"INSERT INTO map (id, version_id, name, tags, touch_regions, image)"
					+ " VALUES (?, ?, ?, ?, ?, ?);";
				put_map_stmt = db.compileStatement(query);
			}
			
			SQLiteStatement sql = put_map_stmt;
			
			// stringify the touch regions
			String touch = "";
			for (int i = 0; i < item.touch_regions.size(); i += 1) {
				String r = "(%f, %f, %f, %f, %s),";
				// Locale.US keeps '.' as the decimal separator whatever the device locale, which
				// Float.parseFloat in get_map requires.
				r = String.format(Locale.US, r, item.touch_regions.get(i).x,
						item.touch_regions.get(i).y, item.touch_regions.get(i).w,
						item.touch_regions.get(i).h, item.touch_regions.get(i).link);
				touch += r;
			}
			
			success = true;
			success &= put_model(item, "map");
			
			sql.bindLong(1, item.uid);
			sql.bindLong(2, item.version_id);
			sql.bindString(3, item.name);
			sql.bindString(4, item.tags);
			sql.bindString(5, touch);
			sql.bindString(6, item.image);
			
			success &= sql.executeInsert() != -1;
			
			success &= insert_or_update_i18n(item, item.title, "title", "map_i18n");
		}
		
		return success;
	}
	
	public static boolean delete_map(long uid, long version_id) {
		return delete_model_table_data("map", uid, version_id);
	}
	
	/**
	 * Scans every stored version of the file id and returns the first one in the active snapshot.
	 * One FileVersion object is reused across rows, and null comes back when none qualifies.
	 */
	public static FileVersion get_file(long uid) {
		String query;
		Cursor cursor;
		
		StringBuilder qb = new StringBuilder(150);
		qb.append("SELECT f.id, f.version_id, f.name, f.tags, f.key, f.content_language, f.content_type, f.mandatory");
		qb.append(" FROM file AS f");
		qb.append(" WHERE f.id = ?");
		
		query = qb.toString();
		
		String[] selectionArgs = { Long.toString(uid) };
		
		cursor = db.rawQuery(query, selectionArgs);
		
		if (cursor.moveToFirst()) {
			FileVersion file = new FileVersion();
			
			while (true) {
				file.uid = cursor.getLong(0);
				file.version_id = cursor.getLong(1);
				
				if (snapshotItemExists(file.uid, file.version_id)) {
					file.name = cursor.getString(2);
					file.tags = cursor.getString(3);
					file.key = cursor.getString(4);
					file.content_language = cursor.getString(5);
					file.content_type = cursor.getString(6);
					file.mandatory = cursor.getLong(7) == 0 ? false : true;
					
					cursor.close();
					return file;
				}
				if (!cursor.moveToNext()) {
					break;
				}
			}
		}
		
		// return nothing
		cursor.close();
		return null;
	}
	
	/**
	 * Exact lookup with no snapshot check, which is why delete_file and clean_non_active use it to
	 * reach versions outside the active snapshot.
	 */
	public static FileVersion get_file(long uid, long version_id) {
		Cursor cursor;
		FileVersion f = null;

		StringBuilder qb = new StringBuilder();
		qb.append("SELECT f.id, f.version_id, f.name, f.tags, f.key, f.content_language, f.content_type, f.mandatory");
		qb.append(" FROM file AS f");
		qb.append(" WHERE f.id = ?");
		qb.append(" AND f.version_id = ?");
		qb.append(" LIMIT 1");
		String query = qb.toString();

		String[] selectionArgs = { Long.toString(uid), Long.toString(version_id) };

		cursor = db.rawQuery(query, selectionArgs);

		if (cursor.moveToFirst() == false) {
			f = null;
		} else {
			f = new FileVersion();

			f.uid = cursor.getLong(0);
			f.version_id = cursor.getLong(1);

			f.name = cursor.getString(2);
			f.tags = cursor.getString(3);
			f.key = cursor.getString(4);
			f.content_language = cursor.getString(5);
			f.content_type = cursor.getString(6);
			f.mandatory = cursor.getLong(7) == 0 ? false : true;
		}

		cursor.close();
		return f;
	}

	/**
	 * Builds "files/<uid>_<version_id><ext>", where ext starts at the first dot of the stored
	 * name. Example: name audio.intro.mp3 with uid 4 and version 9 gives files/4_9.intro.mp3.
	 * Returns "" when there is no row.
	 */
	public static String get_file_path(long uid, long version_id) {
		StringBuilder qb = new StringBuilder();
		qb.append("SELECT name FROM file AS f");
		qb.append(" WHERE id = ?");
		qb.append(" AND version_id = ?");
		String query = qb.toString();

		String name = "";
		Cursor cursor;

		String[] selectionArgs = { Long.toString(uid), Long.toString(version_id) };

		cursor = db.rawQuery(query, selectionArgs);

		if (cursor.moveToFirst() == false) {
			cursor.close();
		} else {
			// split up the name to an ID-based name, since some filenames may
			// not be supported into the Android filesystem format
			name = cursor.getString(0);

			cursor.close();
			String cName = name;
			String extension = "";
			int pos = cName.indexOf(".");

			if ( pos > -1){
				extension = cName.substring(pos);
			}

			name = "files/" + uid +"_" + version_id + extension;
		}
		return name;
	}

	/**
	 * Same naming as get_file_path, but looked up by name: it takes the first row of any version,
	 * with no snapshot check, and the extension comes from aName. Returns null when no row
	 * matches.
	 */
	public static String get_file_name(String aName) {
		StringBuilder qb = new StringBuilder();
		qb.append("SELECT f.id, f.version_id");
		qb.append(" FROM file AS f WHERE name = ?");
		String query = qb.toString();

		Cursor cursor;
		String name = null;

		String[] selectionArgs = { aName };

		cursor = db.rawQuery(query, selectionArgs);

		if (cursor.moveToFirst() == false) {
			cursor.close();
		} else {
			// split up the name and return the id-based name
			long uid = cursor.getLong(0);
			long version_id = cursor.getLong(1);
			cursor.close();
			String cName = aName;
			String extension = "";
			int pos = cName.indexOf(".");

			if ( pos > -1){
				extension = cName.substring(pos);
			}

			name = String.format("files/%d_%d%s", uid, version_id, extension);
		}
		return name;
	}

	/**
	 * Works like get_file(uid) but matches on the stored name: the first version in the active
	 * snapshot wins.
	 */
	public static FileVersion get_file(String name) {
		String query;
		Cursor cursor;

		StringBuilder qb = new StringBuilder();
		qb.append("SELECT f.id, f.version_id, f.name, f.tags, f.key, f.content_language, f.content_type, f.mandatory");
		qb.append(" FROM file AS f");
		qb.append(" WHERE f.name = ?");

		query = qb.toString();

		String[] selectionArgs = { name };

		cursor = db.rawQuery(query, selectionArgs);

		if (cursor.moveToFirst()) {
			FileVersion file = new FileVersion();

			while (true) {
				file.uid = cursor.getLong(0);
				file.version_id = cursor.getLong(1);

				if (snapshotItemExists(file.uid, file.version_id)) {
					file.name = cursor.getString(2);
					file.tags = cursor.getString(3);
					file.key = cursor.getString(4);
					file.content_language = cursor.getString(5);
					file.content_type = cursor.getString(6);
					file.mandatory = cursor.getLong(7) <= 0 ? false : true;

					cursor.close();
					return file;
				}
				if (!cursor.moveToNext()) {
					break;
				}
			}
		}

		// return nothing
		cursor.close();
		return null;
	}

	/**
	 * Writes the version row, then the file row, with mandatory stored as 1 or 0; success is false
	 * if either insert fails.
	 */
	public boolean put_file(FileVersion file) {
		boolean success = false;
		
		if (file != null) {
			if (put_file_stmt == null) {
				String query =
					"INSERT INTO file (id, version_id, name, tags, key, content_language, content_type, mandatory)"
					+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?);";
				put_file_stmt = db.compileStatement(query);
			}
			
			SQLiteStatement sql = put_file_stmt;
			success = true;
			success &= put_model(file, "file");
			
			sql.bindLong(1, file.uid);
			sql.bindLong(2, file.version_id);
			sql.bindString(3, file.name);
			sql.bindString(4, file.tags);
			sql.bindString(5, file.key);
			sql.bindString(6, file.content_language);
			sql.bindString(7, file.content_type);
			sql.bindLong(8, file.mandatory ? 1 : 0);
			
			success &= sql.executeInsert() != -1;
		}
		
		return success;
	}
	
	/**
	 * The row is read first because its path is needed to remove the file on disk. The result
	 * reflects only the row delete; whether the disk file is removed is not reported.
	 */
	public static boolean delete_file(long uid, long version_id) {
		boolean success = false;
		
		// even if the model data are not deleted, if there's no file, there's nothing
		// to do
		FileVersion file = get_file(uid, version_id);
		
		if (file != null) {
			success = true;
			String[] selectionArgs = { Long.toString(uid), Long.toString(version_id) };
			success &= db.delete("file", "id = ? AND version_id = ?", selectionArgs) > 0;
			
			//
			// delete the underlying file
			String path = file.get_path();
			if (Platform.fileExists(path)) {
				Platform.deleteFile(path);
			}
		}
		
		return success;
	}
	
	public static Annotation get_annotation(long uid) {
		return get_annotation(uid, -1);
	}

	/**
	 * version_id -1 means any version and returns the first one in the active snapshot; an
	 * explicit version skips the snapshot check. The title is stored under the current language.
	 */
	public static Annotation get_annotation(long uid, long version_id) {
		String query;
		Cursor cursor;
		
		query = "SELECT a.id, a.version_id, a.name, a.tags, a.image, a.map, a.position_x, a.position_y, title, link";
		query += " FROM annotation AS a";
		query += String.format(" LEFT JOIN annotation_i18n AS ai18n ON a.id = ai18n.id AND a.version_id = ai18n.version_id AND language = '%s'", language);
		query += " WHERE";
		query += String.format(" a.id = %d", uid);
		if (version_id != -1) {
			query += String.format(" AND a.version_id = %d", version_id);
		}
		
		cursor = db.rawQuery(query, null);
		
		if (!cursor.moveToFirst()) {
			cursor.close();
			return null;
		} else {

			Annotation note = new Annotation();

			note.uid = cursor.getLong(0);
			note.version_id = cursor.getLong(1);

			// try to move to the highest version in the snapshot
			// Note: we don't check for snapshot if this is a dedicated
			// version_id call, since we're going to die/return null if it's
			// not found
			if (version_id == -1) {
				while (!snapshotItemExists(note.uid, note.version_id)) {
					if (!cursor.moveToNext()) {
						cursor.close();
						return null;
					}

					note.uid = cursor.getLong(0);
					note.version_id = cursor.getLong(1);
				}
			}

			note.name = cursor.getString(2);
			note.tags = cursor.getString(3);
			note.image = cursor.getString(4);
			note.parent = cursor.getLong(5);
			note.position.x = cursor.getFloat(6);
			note.position.y = cursor.getFloat(7);
			note.text.put(language, cursor.getString(8));
			note.link = cursor.getString(9);
			cursor.close();

			return note;
		}
		
	}
	
	public static void get_annotations_by_map(List<Annotation> items, long map_id) {
		get_annotations_by_map(items, map_id, (short)0, (short)0);
	}
	
	public static void get_annotations_by_map(List<Annotation> items, long map_id, short offset,
			short limit) {
		// The list is cleared first, so it ends up empty when nothing matches.
		items.clear();
		
		String query;
		Cursor cursor;
		
		query = "SELECT a.id, a.version_id, a.name, a.tags, a.image, a.map, a.position_x, a.position_y, title, link";
		query += " FROM annotation AS a";
		query += String.format(" LEFT JOIN annotation_i18n AS ai18n ON a.id = ai18n.id AND a.version_id = ai18n.version_id AND language = '%s'", language);
		query += String.format(" WHERE map = %d", map_id);
		
		// LIMIT and OFFSET apply in SQL before the snapshot filter, so a page can hold fewer than
		// limit annotations; 0 means no limit.
		if (limit > 0) {
			query += String.format(" LIMIT %d", limit);
		}
		if (offset > 0) {
			query += String.format(" OFFSET %d", offset);
		}
		
		cursor = db.rawQuery(query, null);
		
		if (cursor.moveToFirst()) {
			do {
				Annotation note = null;

				note = new Annotation();

				note.uid = cursor.getLong(0);
				note.version_id = cursor.getLong(1);

				if (snapshotItemExists(note.uid, note.version_id)) {
					note.name = cursor.getString(2);
					note.tags = cursor.getString(3);
					note.image = cursor.getString(4);
					note.parent = cursor.getLong(5);
					note.position.x = cursor.getFloat(6);
					note.position.y = cursor.getFloat(7);
					note.text.put(language, cursor.getString(8));
					note.link = cursor.getString(9);

					items.add(note);
				}

			} while (cursor.moveToNext());
		}
		
		cursor.close();
	}
	
	/**
	 * Writes the version row, the annotation row, then the per-language text into the title column
	 * of annotation_i18n, ANDing each result into success.
	 */
	public boolean put_annotation(Annotation item) {
		boolean success = false;
		
		if (item != null) {
			if (put_annotation_stmt == null) {
				String query =
					"INSERT INTO annotation (id, version_id, name, tags, image, link, map, position_x, position_y)"
					+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);";
				put_annotation_stmt = db.compileStatement(query);
			}
			
			SQLiteStatement sql = put_annotation_stmt;
			success = true;
			success &= put_model(item, "annotation");
			
			sql.bindLong(1, item.uid);
			sql.bindLong(2, item.version_id);
			sql.bindString(3, item.name);
			sql.bindString(4, item.tags);
			sql.bindString(5, item.image);
			sql.bindString(6, item.link);
			sql.bindLong(7, item.parent);
			sql.bindDouble(8, item.position.x);
			sql.bindDouble(9, item.position.y);
			
			success &= sql.executeInsert() != -1;
			
			success &= insert_or_update_i18n(item, item.text, "title", "annotation_i18n");
		}
		
		return success;
	}
	
	public static boolean delete_annotation(long uid, long version_id) {
		return delete_model_table_data("annotation", uid, version_id);
	}
	
	/**
	 * Returns null when the key is absent.
	 */
	public static String get_value(String key) {
		String query;
		Cursor cursor;
		
		query = "SELECT value FROM store WHERE key = ?";
		
		String[] selectionArgs = {key};
		
		cursor = db.rawQuery(query, selectionArgs);
		
		if (!cursor.moveToFirst()) {
			cursor.close();
			return null;
		} else {
			String value = cursor.getString(0);
			cursor.close();
			
			return value;
		}
	}
	
	public static boolean put_value(String key, String value) {
		// The key column is the primary key, so OR REPLACE overwrites an existing value. The
		// result is always true; failures surface only as exceptions from execSQL.
		String query = "INSERT OR REPLACE INTO store (key, value) VALUES (?, ?)";
		
		// doesn't handle errors well :[
		String[] selectionArgs = {key, value};
		db.execSQL(query, selectionArgs);
		
		return true;
	}
	
	/**
	 * Returns true even when no row had the key.
	 */
	public static boolean delete_value(String key) {
		String query = "DELETE FROM store WHERE key = ?";
		String[] selectionArgs = {key};
		db.execSQL(query, selectionArgs);
		return true;
	}

	/**
	 * Retrieves a version for the given id, but only if it is a member of the active snapshot.
	 * @param uid UID for object to be retrieved.
	 * @return
	 */
	public static String get_version(long uid) {
		return get_version(uid, -1, active_snapshot);
	}

	/**
	 * Retrieves a version for the given id and version, but only if it is a member of the active snapshot.
	 * @param uid UID for object to be retrieved.
	 * @param version_id Version ID for object to be retrieved, or {@code -1} for any version.
	 * @return
	 */
	public static String get_version(long uid, long version_id) {
		return get_version(uid, version_id, active_snapshot);
	}
	
	/**
	 * Retrieves a version for the given id and version in the specified snapshot.
	 * @param uid UID for object to be retrieved.
	 * @param version_id Version ID for object to be retrieved, or {@code -1} for any version.
	 * @param snapshot_id The snapshot ID in which to retrieve the object.
	 * @return
	 */
	public static String get_version(long uid, long version_id, long snapshot_id) {
		// Fetches every version of the id and lets advance_cursor_to_version_id pick the row; the
		// raw JSON content is returned, or null.
		String query = "SELECT v.version_id, v.content"
				+ " FROM version AS v"
				+ " WHERE v.id = ?";

		Cursor cursor = db.rawQuery(query, new String[] {Long.toString(uid)});
		String result = null;
		if (advance_cursor_to_version_id(cursor, 0, uid, 0, version_id, snapshot_id)) {
			result = cursor.getString(1);
		}
		cursor.close();
		return result;
	}
	
	/**
	 * Retrieves a version for the given name, but only if it is a member of the active snapshot
	 * @param name Name of the object to be retrieved.
	 * @return
	 */
	public static String get_version_by_name(String name) {
		return get_version_by_name(name, -1, active_snapshot);
	}
	
	/**
	 * Retrieves the a version for the given name and version, but only if it is a member of the active snapshot.
	 * @param name Name of the object to be retrieved.
	 * @param version_id Version ID for object to be retrieved, or {@code -1} for any version.
	 * @return
	 */
	public static String get_version_by_name(String name, long version_id) {
		return get_version_by_name(name, version_id, active_snapshot);
	}
	
	/**
	 * Retrieves the a version for the given name and version in the specified snapshot.
	 * @param name Name of the object to be retrieved.
	 * @param version_id Version ID for object to be retrieved, or {@code -1} for any version.
	 * @param snapshot_id The snapshot ID in which to retrieve the object.
	 * @return
	 */
	public static String get_version_by_name(String name, long version_id, long snapshot_id) {
		// The uid is read from column 2 for each row, because rows sharing a name can belong to
		// different ids.
		String query = "SELECT v.version_id, v.content, v.id"
				+ " FROM version AS v"
				+ " WHERE v.name = ?";

		Cursor cursor = db.rawQuery(query, new String[] {name});
		String result = null;
		if (advance_cursor_to_version_id(cursor, 0, 0, 2, version_id, snapshot_id)) {
			result = cursor.getString(1);
		}
		cursor.close();
		return result;
	}
	
	public static void get_versions_by_type(ByteArrayOutputStream buffer,
			String type, int offset, int limit) throws IOException {
		get_versions_by_type(buffer, type, active_snapshot, offset, limit);
	}
	
	/**
	 * Writes a JSON array of the content of each row in snapshot_id, ordered by id. LIMIT and
	 * OFFSET apply before the snapshot filter, so the array can hold fewer than limit elements.
	 * Example: rows A (in), B (out), C (in) produce [A,C]. Content bytes use the platform default
	 * charset.
	 */
	public static void get_versions_by_type(ByteArrayOutputStream buffer,
			String type, long snapshot_id, int offset, int limit) throws IOException {
		
		String query;
		String[] args;
		Cursor cursor;
		StringBuilder qb;

		qb = new StringBuilder();
		qb.append("SELECT v.id, v.version_id, v.content");
		qb.append(" FROM version as v");
		qb.append(" WHERE v.type = ?");
		qb.append(" ORDER BY v.id ASC");
		qb.append(" LIMIT ?");
		qb.append(" OFFSET ?");

		query = qb.toString();
		args = new String[] {
				type,
				Integer.toString(limit),
				Integer.toString(offset)
		};
		cursor = db.rawQuery(query, args);

		buffer.write('[');

		int count = 0;

		if (cursor.moveToFirst()) {
			do {
				long uid = cursor.getLong(0);
				long version_id = cursor.getLong(1);

				if (snapshotItemExists(uid, version_id, snapshot_id)) {
					count++;

					// A comma goes before every element after the first, so only rows that pass
					// the snapshot test are separated.
					if (count > 1) {
						buffer.write(',');
					}

					String content = cursor.getString(2);

					buffer.write(content.getBytes());
				}
			} while (cursor.moveToNext());
		}

		cursor.close();

		buffer.write(']');
	}

	/**
	 * Returns a lazy collection: the query runs again on each iterator() call, using
	 * active_snapshot as it was when this method ran. The tag is matched as a substring anywhere
	 * in tags, so art also matches artwork. checkNotNull throws when the type was never
	 * registered.
	 */
	public static <T extends VersionedModel> Collection<T> iterateByTag(
			final TypeReference<T> listType, String tag) {
		@SuppressWarnings("unchecked")
		final Class<T> type = (Class<T>) listType.getType();
		final String typeName = Preconditions.checkNotNull(typeNames.get(type), "Type not registered: {}", type);

		StringBuilder qb = new StringBuilder();
		qb.append("SELECT v.id, v.version_id, v.content");
		qb.append(" FROM version AS v");
		qb.append(" WHERE v.type = ? AND v.tags LIKE ?");
		qb.append(" ORDER BY v.id ASC");

		String query = qb.toString();
		String[] args = {
				typeName,
				"%" + tag + "%",
		};
		
		return new VersionedObjectCollection<T>(listType, query, args);
	}

	/**
	 * Counts every matching row in the active snapshot and adds the content of those whose
	 * position falls in [offset, offset + limit); a limit of 0 or less adds them all. It returns
	 * the total count, not the number added. Example: offset 2 and limit 2 with 5 matches adds the
	 * third and fourth and returns 5.
	 */
	public static int
			get_versions_by_tag(List<String> versions, String type, String tag, int offset, int limit) {

		StringBuilder qb;
		String query;
		String[] args;
		Cursor cursor;
		long uid;
		long version_id;

		qb = new StringBuilder();
		qb.append("SELECT v.id, v.version_id, v.content");
		qb.append(" FROM version AS v");
		qb.append(" WHERE v.type = ? AND v.tags LIKE ?");
		qb.append(" ORDER BY v.id ASC");

		query = qb.toString();
		args = new String[] { type, "%" + tag + "%" };
		cursor = db.rawQuery(query, args);

		int count = 0;
		versions.clear();
		if (cursor.moveToFirst()) {
			do {
				uid = cursor.getLong(0);
				version_id = cursor.getLong(1);

				if (snapshotItemExists(uid, version_id)) {
					String content = cursor.getString(2);
					
					//
					// add if we're in the requested range
					if (limit <= 0
							|| (count >= offset
							&& count < offset + limit)) {
						versions.add(content);
					}
					count++;
				}
			} while (cursor.moveToNext());
		}

		cursor.close();
		
		return count;

	}
	
	/**
	 * Stores a raw JSON version whose id, version_id, type, name and tags are extracted with Model
	 * helpers; the whole object becomes the content. Unlike put_model, it writes no typed-table
	 * rows. On success, the lookup handler receives the same JSON.
	 */
	public boolean put_version(JSONObject version) {
		boolean success = false;
		
		if (version != null) {
			if (put_version_stmt == null) {
				String query =
					"INSERT INTO version (id, version_id, type, name, tags, content)"
					+ " VALUES (?, ?, ?, ?, ?, ?);";
				put_version_stmt = db.compileStatement(query);
			}
			
			// fetch properties
			long uid = Model.int64_for_key(version, "id");
			long version_id = Model.int64_for_key(version, "version_id");
			String type = Model.string_for_key(version, "type");
			String name = Model.string_for_key(version, "name");
			String tags = Model.string_for_key(version, "tags");
			String content = JSON.toJSON(version);
			
			SQLiteStatement sql = put_version_stmt;
			
			sql.bindLong(1, uid);
			sql.bindLong(2, version_id);
			sql.bindString(3, type);
			sql.bindString(4, name);
			sql.bindString(5, tags);
			sql.bindString(6, content);
			
			success = sql.executeInsert() != -1;
			
			if (success) {
				lookupHandler.put_model(uid, version_id, type, version);
			}
		}
		
		return success;
	}
	
	/**
	 * Replaces the collection's contents with the ids that have a version row in the active
	 * snapshot. It is cleared before the query, so it stays empty when no row comes back.
	 */
	public static void filter_available_uids(Collection<Long> uids) {
		//
		// iterate over all available items
		StringBuilder query = new StringBuilder();
		query.append("SELECT v.id, v.version_id FROM version AS v");
		query.append(" WHERE v.id IN (");
		boolean first = true;
		for (Long uid : uids) {
			if (!first) {
				query.append(',').append(uid);
			} else {
				query.append(uid.toString());
			}
			first = false;
		}
		query.append(')');
		
		uids.clear();
		
		Cursor cursor = db.rawQuery(query.toString(), null);
		
		if (!cursor.moveToFirst()) {
			cursor.close();
			return;
		}
		
		do {
			long uid = cursor.getLong(0);
			long version_id = cursor.getLong(1);
			if (snapshotItemExists(uid, version_id)) {
				uids.add(uid);
			}
		} while (cursor.moveToNext());
		
		cursor.close();
	}
	
	/**
	 * Clears the cache before writing, under the same class lock as get_purchased_tags, so the
	 * next read reloads from the table. The assert runs only with assertions enabled. Returns
	 * false when execSQL throws.
	 */
	public static synchronized boolean set_tag_state(String tag, TagState state) {
		boolean success = true;
		
		assert state != TagState.DISABLED;
		
		// delete the cached purchased tags
		purchasedTags = null;
		
		String query = "INSERT OR REPLACE INTO purchased_tags VALUES (?, ?)";
		
		// doesn't handle errors well :[
		try {
			db.execSQL(query, new Object[] {tag, state.ordinal()});
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		}
		
		return success;
	}
	
	/**
	 * Returns DISABLED for an absent tag and for a stored ordinal beyond the enum's range.
	 */
	public static TagState get_tag_state(String tag) {
		String query = "SELECT state FROM purchased_tags WHERE tag = ?";
		Cursor cursor = db.rawQuery(query, new String[] {tag});
		
		TagState state = TagState.DISABLED;
		if (cursor.moveToFirst()) {
			TagState[] states = TagState.values();
			int ordinal = cursor.getInt(0);
			if (ordinal < states.length) {
				state = states[ordinal];
			}
		}
		
		cursor.close();
		
		return state;
	}
	
	/**
	 * Fills the Tour with prop_load instead of the object mapper. Unparsable JSON is printed and
	 * gives null, as does a uid with no version in the active snapshot.
	 */
	public static Tour getTour(long uid) {
		JSONObject jsonTour = null;
		String tourData = get_version(uid);
		if (tourData != null) {
			try {
				jsonTour = new JSONObject(tourData);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		Tour tour = null;
		if (jsonTour != null) {
			tour = new Tour();
			tour.prop_load(jsonTour);
		}
		return tour;
	}

	public static VersionedModel getVersionById(long uid) {
		// The class comes from the stored type string via typeFor.
		return getVersionById(uid, active_snapshot, typeFor(uid));
	}
	
	public static <T extends VersionedModel> T getVersionById(long uid, Class<T> klass) {
		return getVersionById(uid, active_snapshot, klass);
	}
	
	public static <T extends VersionedModel> T getVersionById(long uid, long snapshot_id, Class<T> klass)
	{
		T model;
		// uid 0 is answered with null without a query. Any exception from readValue is printed and
		// becomes null; data is null when no version of uid is in the snapshot.
		if (uid == 0) {
			model = null;
		} else {
			final String data = get_version(uid, -1, snapshot_id);
			try {
				model = Model.objectmapper.readValue(data, klass);
			} catch (Exception e) {
				e.printStackTrace();
				model = null;
			}
		}
		
		return model;
	}
	
	public static VersionedModel getVersionByName(String name) {
		// The class comes from the stored type string via typeForNamed.
		return getVersionByName(name, active_snapshot, typeForNamed(name));
	}
	
	public static <T extends VersionedModel> T getVersionByName(String name, Class<T> klass) {
		return getVersionByName(name, active_snapshot, klass);
	}
	
	public static <T extends VersionedModel> T getVersionByName(String name, long snapshot_id, Class<T> klass)
	{
		T model;
		if (name == null) {
			model = null;
		} else {
			final String data = get_version_by_name(name, -1, snapshot_id);
			try {
				model = Model.objectmapper.readValue(data, klass);
			} catch (Exception e) {
				e.printStackTrace();
				model = null;
			}
		}
		
		return model;
	}
	
	public static Stop getStopById(long uid) {
		return getVersionById(uid, Stop.class);
	}
	
	public static Artwork getArtworkById(long uid) {
		return getVersionById(uid, Artwork.class);
	}
	
	/**
	 * Returns the File for the active-snapshot version's stored path, or null when there is none.
	 */
	public static File getFile(long uid) {
		FileVersion fileVersion = get_file(uid);
		File file = null;
		if (fileVersion != null) {
			file = Platform.getFile(fileVersion.get_path());
		}
		return file;
	}
	
	public static File getFile(String path) {
		FileVersion fileVersion = get_file(path);
		File file = null;
		if (fileVersion != null) {
			file = Platform.getFile(fileVersion.get_path());
		}
		return file;
	}
	
	public static Supplier<File> getFileSupplier(final long uid) {
		// The lookup is deferred until get(), and each call queries again.
		return new Supplier<File>() {
			@Override
			public File get() {
				return getFile(uid);
			}
		};
	}

	public static Artist getArtistById(long uid) {
		String artistData = get_version(uid);
		Artist artist;
		try {
			// Same mapping as getVersionById, but always with Artist.class and the active
			// snapshot; failures are printed and give null.
			artist = Model.objectmapper.readValue(artistData, Artist.class);
		} catch (Exception e) {
			e.printStackTrace();
			artist = null;
		}
		
		return artist;
	}
	
	/**
	 * Splits the query on single spaces; for each keyword it asks ft for index nodes, then
	 * collects the result ids of each node. Each id's Counter counts how many keywords matched it,
	 * and the found flag keeps one keyword from counting an id twice across nodes. With
	 * conjunction, only ids matched by every keyword are returned; otherwise ids are ordered from
	 * most to fewest matched keywords. Example: for "red door", with id 5 under both words and id
	 * 8 only under door, conjunction gives [5] and otherwise [5, 8].
	 */
	public static void getIdsByQuery(List<Long> list, String query, FullTextSearch ft, boolean conjunction) {
		list.clear();
		
		List<Counter<Long>> counts = new ArrayList<Counter<Long>>();
		int largest = 0;
		String[] keywords = query.split(" ");
		List<Integer> nodes = new ArrayList<Integer>();
		List<Long> results = new ArrayList<Long>();
		
		
		//
		// grab the results for each keyword
		for(int k = 0; k < keywords.length; k++) {
			
			//
			// reset the per-keyword found flags
			for (int c = 0; c < counts.size(); c++) {
				counts.get(c).found = false;
			}
			
			try {
				ft.getNodesForKeyword(nodes, keywords[k], false);
			} catch (IOException e) {
				e.printStackTrace();
				continue;
			}
			
			for(int j = 0; j < nodes.size(); j++) {
				ft.getResultsForNode(results, nodes.get(j));
				for (int i = 0; i < results.size(); i++) {
					// search for each result to see if it's already been found
					boolean found = false;
					for (int c = 0; !found && c < counts.size(); c++) {
						
						if (counts.get(c).data.equals(results.get(i))) {
							// we haven't found this term for this node yet, so
							// increment the count of matches and set to defer
							// additional matches
							if (!counts.get(c).found) {
								counts.get(c).count++;
								counts.get(c).found = true;
							}
							
							// bump up the largest count, if necessary
							if (largest <= counts.get(c).count) {
								largest = counts.get(c).count;
							}
							found = true;
							
							break;
						}
					}
					
					//
					// if we didn't find a match, create a new counter for it
					if (!found) {
						counts.add(new Counter<Long>(results.get(i)));
						if (largest <= 1) {
							largest = 1;
						}
					}
				}
			}
		}
		
		//
		// if conjunction is true, then only return the ids of which
		// counts[i].count == keywords.length
		if (conjunction) {
			for (int i = 0; i < counts.size(); i += 1) {
				if (counts.get(i).count == keywords.length) {
					
					list.add(counts.get(i).data);
				}
			}
		} else {
			for (int i = largest; i > 0; i -= 1) {
				for (int j = 0; j < counts.size(); j += 1) {
					
					if (counts.get(j).count == i) {
						list.add(counts.get(j).data);
					}
				}
			}
		}
	}
	
	public static List<Long> lazyTextQuery(final String query, final FullTextSearch search) {
		final List<Long> ids = new LinkedList<Long>();
		// The search runs immediately, on the accent-stripped, lower-cased query, as a
		// conjunction.
		getIdsByQuery(ids, Util.removeAccents(query).toLowerCase(), search, true);
		
		return ids;
	}
	
	public static <T extends VersionedModel> List<T> eagerTextQuery(final String query, final FullTextSearch search, final Class<T> klass) {
		// Lists.transform returns a view, so each get() loads the model again through
		// getVersionById.
		return Lists.transform(lazyTextQuery(query, search), new Function<Long, T>() {
			@Override
			public T apply(Long uid) {
				return Datastore.getVersionById(uid, klass);
			}
		});
	}
	
	public static List<Long> getTourIds() {
		List<Long> tourIds = new ArrayList<Long>();
		
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			// At most 100 tour rows are read, the first by id, before the snapshot filter.
			get_versions_by_type(baos, "tour", 0, 100);
		} catch (IOException e) {
			e.printStackTrace();
			return tourIds;
		}
		
		final ObjectMapper m = new ObjectMapper();
		JsonNode rootNode = null;
		try {
			// A parse failure leaves rootNode null, so the list comes back empty; only elements
			// whose type is tour and which carry an id are kept.
			rootNode = m.readValue(baos.toString(), JsonNode.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (rootNode != null) {
			for (int i = 0; i < rootNode.size(); i += 1) {
				JsonNode tour = rootNode.get(i);
				if (tour != null) {
					JsonNode type = tour.get("type");
					if (type != null && type.getTextValue().equals("tour")) {
						JsonNode id = tour.get("id");
						if (id != null) {
							long uid = id.getValueAsLong();
							tourIds.add(uid);
						}
					}
				}
			}
		}
		
		
		return tourIds;
	}
	
	@SuppressWarnings("unchecked")
	static public void registerTypeName(String typeName, TypeReference<? extends VersionedModel> type)
	{
		// A second registration for the same class replaces the earlier name.
		typeNames.put((Class<? extends VersionedModel>) type.getType(), typeName);
	}
	
	static public <T extends VersionedModel> String typeNameFromType(Class<T> klass)
	{
		// Returns null for an unregistered class.
		return typeNames.get(klass);
	}
	
	static {
		// These registrations fill typeNames during class initialisation, before any typeFor call.
		// The strings must equal the version.type values in the stored data.
		registerTypeName("tour", new TypeReference<Tour>(){});
		registerTypeName("stop", new TypeReference<Stop>(){});
		registerTypeName("artworkv2", new TypeReference<Artwork>(){});
		registerTypeName("artistv2", new TypeReference<Artist>(){});
		registerTypeName("videostop", new TypeReference<VideoStop>(){});
		registerTypeName("parcel", new TypeReference<Parcel>(){});
		registerTypeName("map", new TypeReference<SiteMap>(){});
		registerTypeName("stop_group", new TypeReference<StopGroup>(){});
		
		//
		// index stops by their trimmed code
		LookupHandler.registerExtractor("stop", K_LOOKUP_STOP_CODE, new LookupHandler.IFieldExtractor() {
			@Override
			public List<String> getValuesForField(JSONObject json, String field) throws JSONException {
				String code = json.getString("code");
				if (code != null && code.trim().length() > 0) {
					return Arrays.asList(new String[] { code.trim() });
				}
				return null;
			}
			
			@Override
			public int getFieldVersion(String field) {
				return 0;
			}
		});
		
		//
		// index tours by the ids of the stops they contain
		LookupHandler.registerExtractor("tour", K_LOOKUP_STOP_TOUR, new LookupHandler.IFieldExtractor() {
			@Override
			public List<String> getValuesForField(JSONObject json, String field) throws JSONException {
				JSONArray stops = json.getJSONArray("stops");
				List<String> stopIds = new ArrayList<String>(stops.length());
				for (int i = 0; i < stops.length(); i++) {
					long stopId = stops.optLong(i, 0);
					if (stopId != 0) {
						stopIds.add(stopId + "");
					}
				}
				return stopIds;
			}
			
			@Override
			public int getFieldVersion(String field) {
				return 0;
			}
		});
	}
	
	static public Tour tourFromStopId(long stopId)
	{
		// Returns the first tour whose stops array lists stopId, as indexed by the tour extractor
		// above.
		return LookupHandler.fetch_first(K_LOOKUP_STOP_TOUR, stopId + "", Tour.class);
	}
	
	/**
	 * Lazy collection over a query whose rows start with id, version_id and content. Each
	 * iterator() runs the query afresh and yields only rows in snapshot_id, parsed with listType.
	 * size() counts raw rows, including those outside the snapshot, so it can exceed the number of
	 * elements iterated.
	 */
	public static class VersionedObjectCollection<T extends VersionedModel> extends AbstractCollection<T> {
		private static final int SIZE_UNKNOWN = -1;

		/**
		 * Cached row count; each iterator() call refreshes it, and size() queries only while it is
		 * unknown.
		 */
		private int size = SIZE_UNKNOWN;
		private final String query;
		private final String[] args;
		final TypeReference<T> listType;
		final long snapshot_id;

		public VersionedObjectCollection(
				final long snapshot_id, final TypeReference<T> listType, String query, String[] args) {
			this.snapshot_id = snapshot_id;
			this.listType = listType;
			this.query = query;
			this.args = args;
		}

		public VersionedObjectCollection(final TypeReference<T>listType) {
			// Captures active_snapshot as it is when the collection is built, not when it is
			// iterated.
			this(active_snapshot, listType);
		}

		public VersionedObjectCollection(
				final long snapshot_id, final TypeReference<T> listType) {
			// Default query over every row of the registered type; typeNameForType throws when
			// listType was never registered.
			this(snapshot_id,
				listType,
				"SELECT v.id, v.version_id, v.content, v.type FROM version as v WHERE v.type = ? ORDER BY v.id ASC",
				new String[] { typeNameForType(listType) });
		}
		
		public VersionedObjectCollection(
				final TypeReference<T>listType, String query, String[] args) {
			this(active_snapshot, listType, query, args);
		}

		@Override
		public Iterator<T> iterator() {
			// Ownership of the cursor passes to VersionedObjectIterator, which closes it once the
			// rows run out.
			final Cursor cursor = db.rawQuery(query, args);
			size = cursor.getCount();
			if (!cursor.moveToFirst()) {
				cursor.close();
				return Collections.<T> emptyIterator();
			}
			@SuppressWarnings("unchecked")
			final Iterator<T> iterator = (Iterator<T>) (Iterator<?>) new VersionedObjectIterator(this, cursor);
			return iterator;
		}

		@Override
		public int size() {
			if (size == SIZE_UNKNOWN) {
				// Only the row count is needed here, so the cursor is closed at once.
				final Cursor cursor = db.rawQuery(query, args);
				size = cursor.getCount();
				cursor.close();
			}
			return size;
		}		
	}
	
	@SuppressWarnings("unchecked")
	static public String typeNameForType(final TypeReference<? extends VersionedModel> listType) {
		final Class<? extends VersionedModel> type = (Class<? extends VersionedModel>) listType.getType();
		// checkNotNull throws with the unregistered type in its message instead of returning null.
		return Preconditions.checkNotNull(typeNames.get(type), "Type not registered: {}", listType.getType());
	}
	
	static public <T extends VersionedModel> Collection<T> iterate(final TypeReference<T> listType) {
		return new VersionedObjectCollection<T>(listType);
	}
	
	static public Cursor cursor(final TypeReference<? extends VersionedModel> listType) {
		// v.id is aliased as _id because Android's CursorAdapter requires that column. The
		// predicate reads active_snapshot each time it runs, not once here.
		return Cursors.filter(db.rawQuery(
				"SELECT v.id AS _id, v.version_id, v.content FROM version as v WHERE v.type = ? ORDER BY v.id ASC",
				new String[] { typeNameForType(listType) }),
			new Predicate<Cursor>() {
				@Override
				public boolean apply(Cursor c) {
					return snapshotItemExists(c.getLong(0), c.getLong(1), active_snapshot);
				}
			});
	}
	
	static public <T extends VersionedModel> T getObject(final TypeReference<T> listType, final Cursor cursor) {
		final VersionedModel model;
		try {
			// Column 2 is content in both cursor() and the collection queries. An IOException is
			// printed and gives null.
			model = Model.objectmapper.readValue(cursor.getString(2), listType);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
		@SuppressWarnings("unchecked")
		final T rv = (T) model;
		return rv;
	}
}
