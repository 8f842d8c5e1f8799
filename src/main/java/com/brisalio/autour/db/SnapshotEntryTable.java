/*
 * Stores server snapshots as one SQLite file per bundle and answers item queries against them.
 * addSnapshot parses a binary snapshot into a fresh file with the tables items, tags, item_to_tag
 * and parcel_tags. Reads go through dbForBundle, which opens a file read-only on first use, loads
 * its tag names and parcel tag ids into a Db, and caches it in bundle_to_db. Callers must call
 * open() before any read or delete and must not call them after close(). Parcel tags control
 * visibility: an item counts as present only if none of its tags is an unpurchased parcel tag.
 */
package com.brisalio.autour.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.brisalio.util.Debug;
import com.brisalio.util.Platform;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class SnapshotEntryTable {
	private static final boolean DEBUG = true;
	/**
	 * The order matters: snapshotItemFromCursor reads these by index 0 to 6.
	 */
	private static final String SNAPSHOT_COLUMNS[] = {"id", "version_id", "type", "size", "content_size", "content_language", "mandatory"};
	
	private String path;
	/**
	 * Open read-only connections keyed by bundle id; null until open() and after close().
	 */
	private HashMap<Long, Db> bundle_to_db;
	
	public SnapshotEntryTable(String path) {
		super();
		this.path = path;
	}
	
	/**
	 * Discards any previous map without closing its connections.
	 */
	public synchronized void open() {
		bundle_to_db = new HashMap<Long, Db>();
	}
	
	public synchronized void close() {
		Debug.print("SNAP: close.close");
		for(Db db: bundle_to_db.values())
			db.db.close();
		bundle_to_db = null;
	}

	/**
	 * With path "snap" and bundle 7, the name passed on is "snap.7.db".
	 */
	private File dbFileForBundle(long bundle_id) {
		return Platform.getFile(path + "." + bundle_id + ".db");
	}
	
	/**
	 * Matches any path ending in this.path, a dot, one or more digits and ".db", such as
	 * "/x/snap.12.db"; isDbPath("/x/snap.db") is false.
	 */
	private boolean isDbPath(String path) {
		String pattern = ".*" + Pattern.quote(this.path + ".") + "\\d+" + Pattern.quote(".db") + "$";
		return Pattern.matches(pattern, path);
	}
	
	/**
	 * Returns the cached Db, or opens the file and loads its tag tables; any failure returns null
	 * without caching, so the next call tries again.
	 */
	private synchronized Db dbForBundle(long bundle_id) {
		Db db = bundle_to_db.get(bundle_id);
		if (db == null) {
			SQLiteDatabase sqldb = null;
			try {
				Debug.print("SNAP: dbForBundle." + bundle_id + ".openDatabase");
				sqldb = SQLiteDatabase.openDatabase(dbFileForBundle(bundle_id).getAbsolutePath(), null,
					SQLiteDatabase.OPEN_READONLY);
			} catch(Exception e) {
			}
			if (sqldb != null) {
				List<String> tags = null;
				List<Integer> parcel_tag_ids = null;
				try {
					Cursor cursor;
					cursor = sqldb.query("tags", new String[]{"id", "tag"}, null, null, null, null, "id ASC");
					if (cursor != null) {
						tags = new ArrayList<String>(cursor.getCount());
						try {
							if (cursor.moveToFirst()) {
								do {
									int id = cursor.getInt(0);
									String tag = cursor.getString(1);
									// the list index is the tag id; gaps are filled with null
									assert(id >= tags.size());
									// Tag ids 0 and 2 give the list [t0, null, t2], so
									// tags.get(id) resolves a tag name directly.
									while(id > tags.size())
										tags.add(null);
									tags.add(tag);
								} while(cursor.moveToNext());
							}
						} finally {
							cursor.close();
						}
					}
					// A null cursor yields an empty list here, so parcel_tag_ids is never null in
					// a cached Db.
					cursor = sqldb.query("parcel_tags", new String[]{"tag_id"}, null, null, null, null, null);
					if (cursor == null) {
						parcel_tag_ids = new ArrayList<Integer>(0);
					} else {
						parcel_tag_ids = new ArrayList<Integer>(cursor.getCount());
						try {
							if (cursor.moveToFirst()) {
								do {
									parcel_tag_ids.add(cursor.getInt(0));
								} while(cursor.moveToNext());
							}
						} finally {
							cursor.close();
						}					
					}
				} catch(Exception e) {
					// A failure reading either table closes the connection so it is not cached
					// half-loaded.
					Debug.print("SNAP: dbForBundle." + bundle_id + ".close");
					e.printStackTrace();
					sqldb.close();
					sqldb = null;
				}
				if (sqldb != null) {
					db = new Db(sqldb, tags, parcel_tag_ids);
					bundle_to_db.put(bundle_id, db);
				}
			}
		}
		return db;
	}
	
	private void deleteDb(long bundle_id) {
		dbFileForBundle(bundle_id).delete();
	}
	
	/**
	 * Reads one item record: type byte, uid long, version long, size int, tag-count byte, then one
	 * byte per tag id. Counts and ids are signed bytes, so a negative count makes the array
	 * allocation throw, which addSnapshot turns into a failed import.
	 */
	private void readSnapshotItemFromServer(SQLiteStatement stmtItem, SQLiteStatement stmtItemTag, ByteBuffer buffer) {
		byte type = buffer.get();
		long uid = buffer.getLong();
		long version_id = buffer.getLong();
		int size = buffer.getInt();
		int num_tags = (int) buffer.get();
		int[] tags = new int[num_tags];
		for(int i = 0; i < num_tags; ++i)
			tags[i] = (int) buffer.get();

		int content_size = 0;
		String content_language = "";
		int mandatory = 0;
		// Only file items carry content size, a short-prefixed language string and the mandatory
		// byte; other types keep 0, "" and 0.
		if (type == SnapshotItem.TYPE_FILE) {
			content_size = buffer.getInt();
			short len = buffer.getShort();
			// A negative length can come only from a corrupt buffer.
			if (len < 0)
				throw new RuntimeException("corrupt snapshot");
			else if (len == 0)
				content_language = "";
			else {
				byte[] b = new byte[len];
				buffer.get(b);
				// Interned because many items share the same few language strings.
				content_language = new String(b).intern();
			}
			mandatory = (int) buffer.get();
		}
		
		stmtItem.bindLong(1, uid);
		stmtItem.bindLong(2, version_id);
		stmtItem.bindLong(3, type);
		stmtItem.bindLong(4, size);
		stmtItem.bindLong(5, content_size);
		stmtItem.bindString(6, content_language);
		stmtItem.bindLong(7, mandatory);
		stmtItem.executeInsert();
		
		for(int i = 0; i < num_tags; ++i) {
			stmtItemTag.bindLong(1, uid);
			stmtItemTag.bindLong(2, version_id);
			stmtItemTag.bindLong(3, tags[i]);
			stmtItemTag.executeInsert();
		}
	}
	
	/**
	 * Rebuilds the bundle's file from snapshot_data and fills the snapshot's configuration ids and
	 * item_count. Returns false and deletes the file if parsing fails, including when the buffer
	 * runs out.
	 */
	public boolean addSnapshot(Snapshot snapshot, byte[] snapshot_data) {
		boolean ret = true;
		File dbFile = dbFileForBundle(snapshot.uid);
		// Removes any earlier file so the CREATE TABLE statements run on an empty database.
		dbFile.delete();
if(DEBUG) Debug.print("inserting snapshot " + snapshot.uid + " " + dbFile.getAbsolutePath(), true);
		Debug.print("SNAP: addSnapshot." + snapshot.uid + ".openDatabase");
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
		db.execSQL("CREATE TABLE items ("
			+ "id INTEGER, version_id INTEGER, type INTEGER, size INTEGER, content_size INTEGER, content_language STRING, "
			+ "mandatory INTEGER, "
			+ "PRIMARY KEY(id, version_id)"
			+ ");");
		db.execSQL("CREATE TABLE tags ("
			+ "id INTEGER PRIMARY KEY, "
			+ "tag STRING"
			+ ");");
		db.execSQL("CREATE TABLE item_to_tag ("
			+ "id INTEGER, version_id INTEGER, tag_id INTEGER,"
			+ " FOREIGN KEY(id, version_id) REFERENCES items(id, version_id), FOREIGN KEY(tag_id) REFERENCES tags(id), "
			+ "PRIMARY KEY(id, version_id, tag_id)"
			+ ");");
		db.execSQL("CREATE TABLE parcel_tags ("
			+ "tag_id INTEGER PRIMARY KEY, "
			+ "FOREIGN KEY(tag_id) REFERENCES tags(id)"
			+ ");");
		SQLiteStatement stmtItem = null, stmtItemTag = null, stmtTag = null, stmtParcel = null;
		db.beginTransaction();
		try {
			ByteBuffer buffer = ByteBuffer.wrap(snapshot_data);
			// Header: two longs, configuration id then configuration version id.
			snapshot.configuration_id = buffer.getLong();
			snapshot.configuration_version_id = buffer.getLong();
			stmtItem = db.compileStatement(
				"INSERT INTO items (id, version_id, type, size, content_size, content_language, mandatory) VALUES (?, ?, ?, ?, ?, ?, ?);");
			stmtItemTag = db.compileStatement(
				"INSERT INTO item_to_tag (id, version_id, tag_id) VALUES (?, ?, ?)");
			stmtTag = db.compileStatement(
				"INSERT INTO tags (id, tag) VALUES (?, ?)");
			stmtParcel = db.compileStatement(
				"INSERT INTO parcel_tags (tag_id) VALUES (?)");
			{
				// Each tag is a short byte length plus bytes decoded with the default charset. Its
				// position becomes its id, which matches the list index dbForBundle builds.
				int num_tags = (int) buffer.get();
				for(int itag = 0; itag < num_tags; ++itag) {
					int string_length = buffer.getShort();
					byte[] b = new byte[string_length];
					buffer.get(b);
					String tag = new String(b);
					stmtTag.bindLong(1, itag);
					stmtTag.bindString(2, tag);
					stmtTag.executeInsert();
				}
			
			}
			{
				// Parcel tags are a byte count followed by one signed-byte tag id each.
				int num_parcel_tags = (int) buffer.get();
				for(int itag = 0; itag < num_parcel_tags; ++itag) {
					int tag_id = (int) buffer.get();
					stmtParcel.bindLong(1, tag_id);
					stmtParcel.executeInsert();
				}
			}
			snapshot.item_count = buffer.getInt();
if(DEBUG) Debug.print("snapshot contains " + snapshot.item_count + " items", true);
			for(int i = 0; i < snapshot.item_count; ++i)
				readSnapshotItemFromServer(stmtItem, stmtItemTag, buffer);
if(DEBUG) Debug.print("read all snapshot items", true);
			
			db.setTransactionSuccessful();
		} catch(Exception e) {
			Debug.error("SNAPSHOT PARSING FAILED: " + e);
			e.printStackTrace();
			ret = false;
		} finally {
			if (stmtItem != null) stmtItem.close();
			if (stmtItemTag != null) stmtItemTag.close();
			if (stmtTag != null) stmtTag.close();
			if (stmtParcel != null) stmtParcel.close();
			// Without setTransactionSuccessful, this rolls back every row inserted.
			db.endTransaction();
			Debug.print("SNAP: addSnapshot." + snapshot.uid + ".close " + ret);
			db.close();
			if (!ret)
				deleteDb(snapshot.uid);
		}
		return ret;
	}
	
	/**
	 * Counts rows with this uid and version_id that have no tag among the parcel tags the caller
	 * has not purchased. Returns false if the bundle's file cannot be opened.
	 */
	public boolean snapshotItemExists(long uid, long version_id, long bundle_id, Collection<String> purchased_parcels) {
		boolean has_rows = false;
		Db db = dbForBundle(bundle_id);
		if (db != null) {
			Collection<Integer> unpurchased_tag_ids;
			// With no purchases, every parcel tag hides its items.
			if (purchased_parcels == null || purchased_parcels.size() == 0)
				unpurchased_tag_ids = db.parcel_tag_ids;
			else {
				unpurchased_tag_ids = new ArrayList<Integer>(db.parcel_tag_ids.size());
				for(int parcel_tag_id: db.parcel_tag_ids) {
					// With parcel tags 3="a" and 5="b" and purchases {"a"}, only 5 stays blocked.
					if (!purchased_parcels.contains(db.tags.get(parcel_tag_id)))
						unpurchased_tag_ids.add(parcel_tag_id);
				}
			}
			// The subquery counts an item's blocked tags; the item qualifies only when that count
			// is 0. Ids are ints, so they are written into the IN list directly.
			String sql =
				"SELECT COUNT(*) FROM items AS i WHERE id = ? AND version_id = ? "
				+ "AND (SELECT COUNT(*) FROM item_to_tag AS it "
				+ "  WHERE it.id = i.id AND it.version_id = i.version_id AND it.tag_id IN (";
			boolean first = true;
			for(int tag_id: unpurchased_tag_ids) {
				if (first)
					first = false;
				else
					sql += ",";
				sql += tag_id;
			}
			sql += ")) = 0;";
			
			Cursor cursor = db.db.rawQuery(sql, 
				new String[]{Long.toString(uid), Long.toString(version_id)});
			if (cursor != null) {
				if (cursor.moveToFirst())
					has_rows = cursor.getInt(0) > 0;
				cursor.close();
			}
		}
		return has_rows;
	}
	
	/**
	 * Expects the cursor positioned on a row in SNAPSHOT_COLUMNS order; runs one extra query per
	 * item to resolve tag ids into names.
	 */
	private SnapshotItem snapshotItemFromCursor(Cursor cursor, Db db, long bundle_id) {
		SnapshotItem item = new SnapshotItem();
		item.bundle_id = bundle_id;
		item.uid = cursor.getLong(0);
		item.version_id = cursor.getLong(1);
		item.type = cursor.getInt(2);
		item.size = cursor.getInt(3);
		item.content_size = cursor.getInt(4);
		item.content_language = cursor.getString(5);
		item.mandatory = (byte) cursor.getInt(6);
		Cursor cursorTags = db.db.query("item_to_tag", new String[]{"tag_id"}, "id = ? AND version_id = ?",
			new String[]{Long.toString(item.uid), Long.toString(item.version_id)},
			null, null, null);
		if (cursorTags != null) {
			item.tags = new String[cursorTags.getCount()];
			int itag = 0;
			if (cursorTags.moveToFirst()) {
				do {
					item.tags[itag] = db.tags.get(cursorTags.getInt(0));
					++itag;
				} while(cursorTags.moveToNext());
			}
			cursorTags.close();
		} else
			item.tags = new String[0];
		return item;
	}
	
	/**
	 * Matches on id alone and returns the first row, or null when there is no row or no database.
	 */
	public SnapshotItem getSnapshotItem(long bundle_id, long uid) {
		Db db = dbForBundle(bundle_id);
		if (db != null) {
			Cursor cursor = db.db.query("items", SNAPSHOT_COLUMNS,
				"id = ?", new String[]{Long.toString(uid)},
				null, null, null);
			if (cursor != null) {
				SnapshotItem item = null;
				if (cursor.moveToFirst())
					item = snapshotItemFromCursor(cursor, db, bundle_id);
				cursor.close();
				return item;
			}
		}
		return null;
	}
	
	/**
	 * Passes LIMIT as "offset,length"; offset 20 and length 10 skips 20 rows and returns at most
	 * 10. Returns an empty list if the database cannot be opened.
	 */
	public List<SnapshotItem> getSnapshotItems(long bundle_id, int offset, int length) {
		List<SnapshotItem> list = new ArrayList<SnapshotItem>(length);
		Db db = dbForBundle(bundle_id);
		if (db != null) {
			Cursor cursor = db.db.query("items", SNAPSHOT_COLUMNS,
				null, null, null, null, null,
				Integer.toString(offset) + "," + length);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						SnapshotItem item = snapshotItemFromCursor(cursor, db, bundle_id);
						list.add(item);
					} while(cursor.moveToNext());
				}
				cursor.close();
			}
		}
		return list;
	}
	
	/**
	 * Closes every cached connection except the one for bundle_id, then deletes every other
	 * snapshot file in the same directory.
	 */
	public synchronized void deleteAllNotInBundle(long bundle_id) {
		for(Map.Entry<Long, Db> bundle_db : bundle_to_db.entrySet()) {
			if (bundle_db.getKey() != bundle_id) {
				Debug.print("SNAP: deleteAllNotInBundle." + bundle_id + ".close");
				bundle_db.getValue().db.close();
			}
		}
		// Keeps the surviving connection, if one is cached, so its entry remains valid after the
		// clear.
		Db db = bundle_to_db.get(bundle_id);
		bundle_to_db.clear();
		if (db != null)
			bundle_to_db.put(bundle_id, db);
		
		File dbToSave = dbFileForBundle(bundle_id);
		for(File file: dbToSave.getParentFile().listFiles()) {
			if (!file.equals(dbToSave) && isDbPath(file.getAbsolutePath()))
				file.delete();
		}
	}
			
	/**
	 * Returns the names of the bundle's parcel tags, or null if its file cannot be opened.
	 */
	public Collection<String> parcelTagsForBundle(long bundle_id) {
		Db db = dbForBundle(bundle_id);
		if (db != null) {
			HashSet<String> set = new HashSet<String>(db.parcel_tag_ids.size());
			for(int tag_id : db.parcel_tag_ids) {
				set.add(db.tags.get(tag_id));
			}
			return set;
		}
		return null;
	}
	
	/**
	 * One open bundle file plus its tag names indexed by id and its parcel tag ids, loaded once at
	 * open.
	 */
	private static class Db {
		public final SQLiteDatabase db;
		public final List<String> tags;
		public final List<Integer> parcel_tag_ids;		
		
		/**
		 * Compiles sql on this connection the first time the calling thread asks, then returns
		 * that thread's stored statement.
		 */
		private SQLiteStatement getStmt(ThreadLocal<SQLiteStatement> tlStmt, String sql) {
			SQLiteStatement stmt = tlStmt.get();
			if (stmt == null) {
				stmt = db.compileStatement(sql);
				tlStmt.set(stmt);
			}
			return stmt;
		}

		public Db(SQLiteDatabase db, List<String> tags, List<Integer> parcel_tag_ids) {
			super();
			this.db = db;
			this.tags = tags;
			this.parcel_tag_ids = parcel_tag_ids;
		}
	}
}
