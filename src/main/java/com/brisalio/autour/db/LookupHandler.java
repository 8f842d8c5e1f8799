/*
 * Keeps an SQLite index, table field_lookup, that maps a model type, field and value to the id and
 * version_id of stored versions, so models can be found by a field value. Extractors are
 * registered per type and field with a schema version; start creates the tables and calls
 * ensureCurrentLookups, which rebuilds only the fields whose stored version differs from the
 * registered one, reading model JSON from the version table. An instance holds compiled statements
 * reused across put_model and setLookupVersion calls and closed by finish. All database work goes
 * through the static db that start sets.
 */
package com.brisalio.autour.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.google.common.base.Joiner;
import com.google.common.collect.Maps;
import com.brisalio.util.Debug;
import com.brisalio.util.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LookupHandler
{
    /**
     * An extractor turns one model's JSON into zero or more string values for a field, and reports
     * a version number; a change in that number makes ensureCurrentLookups rebuild the field's
     * rows.
     */
    public interface IFieldExtractor
    {
        public List<String> getValuesForField(JSONObject obj, String field_name) throws JSONException;
        public int getFieldVersion(String field_name);
    }

    // a static map of interesting fields for quick lookup within a given model. maps typeName to fieldName to extractor
    private final static Map<String, Map<String, IFieldExtractor>> type_to_extractors = Maps.newHashMap();

    // a static reference to the database store for the lookup tables
    private static SQLiteDatabase db;

    private SQLiteStatement set_version_stmt = null;
    private SQLiteStatement put_model_stmt = null;

    /**
     * Fields registered after start are not rebuilt until ensureCurrentLookups runs again;
     * registering the same type and field twice keeps only the later extractor.
     */
    public static void registerExtractor(String typeName, String fieldName, IFieldExtractor extractor)
    {
        synchronized (type_to_extractors)
        {
            Map<String, IFieldExtractor> extract_fields = type_to_extractors.get(typeName);
            if (extract_fields == null)
            {
                extract_fields = new HashMap<String, IFieldExtractor>();
                type_to_extractors.put(typeName, extract_fields);
            }
            extract_fields.put(fieldName, extractor);
        }
    }
    
    public static void start(SQLiteDatabase db)
    {
        LookupHandler.db = db;
        
        String query;
        
        // add the lookup table and its indices
    	query = "CREATE TABLE IF NOT EXISTS field_lookup " +
               "(id INTEGER, version_id INTEGER, type TEXT, field TEXT, value TEXT)";
    	// Only this statement's failure is logged and passed over; the execSQL calls after it let
    	// an SQLiteException escape.
    	try
    	{
    	    db.execSQL(query);
    	}
    	catch (SQLiteException ignore)
    	{
    	    Debug.error("Failed to add field lookup table");
    	}
        // This index matches lookup_field's query on type, field and value; the next one matches
        // delete_model's condition on id and version_id.
        query = "CREATE INDEX IF NOT EXISTS idx_field_lookup ON field_lookup(type, field, value)";
        db.execSQL(query);
        query = "CREATE INDEX IF NOT EXISTS idx_field_lookup_version ON field_lookup(id, version_id)";
        db.execSQL(query);
    	
    	// keep track of the schema version for the fields we have registered above, so they can be rebuilt if they
    	// change.
    	
    	query = "CREATE TABLE IF NOT EXISTS field_lookup_version (type TEXT, field TEXT, version INTEGER, PRIMARY KEY (type, field))";
    	// The primary key on (type, field) keeps one version row per pair, which the INSERT OR
    	// REPLACE in setLookupVersion relies on.
    	db.execSQL(query);
    	
    	// Runs only after the tables exist, since it reads field_lookup_version.
    	ensureCurrentLookups();
    }

    public static void stop()
    {
        db = null;
    }
    
    public static void ensureCurrentLookups()
    {
        // find the versions we want for each typename/fieldname combination
        // we want to end up with the results in this map of maps of maps, and then we fetch the versions that
        // we have in the field_lookup_version table and delete out the stuff that's already okay.
        Map<String, Map<String, Integer>> type_field_to_version = new HashMap<String, Map<String, Integer>>();
        
        // Collects the registered version for every type and field; for example, type A with field
        // f at version 2 becomes A -> {f -> 2}.
        for (Map.Entry<String, Map<String, IFieldExtractor> > typefield_extractor : type_to_extractors.entrySet())
        {
            Map<String, Integer> field_to_version = new HashMap<String, Integer>();
            
            for (Map.Entry<String, IFieldExtractor> field_extractor : typefield_extractor.getValue().entrySet())
            {
                String field = field_extractor.getKey();
                field_to_version.put(field, field_extractor.getValue().getFieldVersion(field));
            }
            
            type_field_to_version.put(typefield_extractor.getKey(), field_to_version);
        }
        
        String query = "SELECT type, field, version FROM field_lookup_version";
        Cursor cursor = db.rawQuery(query, new String[0]);
        while (cursor.moveToNext())
        {
            String type = cursor.getString(0);
            String field = cursor.getString(1);
            int version = cursor.getInt(2);
            
            // Stored rows for types or fields no longer registered are ignored; a matching version
            // removes the pair, and a type left with no pairs is dropped, so what remains needs
            // rebuilding. Example: f stored at 1 against registered 2 stays in the map and is
            // rebuilt.
            Map<String, Integer> versions = type_field_to_version.get(type);
            if (versions != null)
            {
                Integer existing_version = versions.get(field);
                if (existing_version != null && version == existing_version.intValue())
                {
                    versions.remove(field);
                    if (versions.size() == 0)
                    {
                        type_field_to_version.remove(type);
                    }
                }
            }
        }
        cursor.close();
        
        // When every pair matches, no instance or statement is created.
        if (type_field_to_version.size() > 0)
        {
            LookupHandler lookup = new LookupHandler();
            
            // some fields are missing or outdated: rebuild their lookups from the stored versions,
            // then record the new field versions.
            for (Map.Entry<String, Map<String, Integer>> entry : type_field_to_version.entrySet())
            {
                String type = entry.getKey();
                // Old rows for just these fields are deleted and regenerated before the new
                // versions are recorded, so if the rebuild throws, the old version stays recorded
                // and the fields are rebuilt on the next call.
                lookup.rebuild_fields(type, entry.getValue().keySet());
                
                for (Map.Entry<String, Integer> field_version : entry.getValue().entrySet())
                {
                    lookup.setLookupVersion(type, field_version.getKey(), field_version.getValue());
                }
            }
            
            lookup.finish();
        }
    }
    
    private void setLookupVersion(String type, String field, int version)
    {
        // Compiled once per instance and rebound for each call.
        if (set_version_stmt == null)
        {
            String query = "INSERT OR REPLACE INTO field_lookup_version (type, field, version) VALUES (?, ?, ?)";
            set_version_stmt = db.compileStatement(query);
        }
        
        set_version_stmt.bindString(1, type);
        set_version_stmt.bindString(2, field);
        set_version_stmt.bindLong(3, version);
        set_version_stmt.executeInsert();
    }
    
    public void finish()
    {
        // The fields are not reset to null, so an instance must not be used after finish.
        if (put_model_stmt != null) put_model_stmt.close();
        if (set_version_stmt != null) set_version_stmt.close();
    }
    
    public void rebuild_fields(String typeName, Collection<String> fields)
    {
        // Example: fields {a, b} give "type = ? AND field in (?,?)" with arguments [typeName, a,
        // b].
        String whereClause = "type = ? AND field in (" + Joiner.on(",")
                                                 .join(Collections.nCopies(fields.size(), "?")) + ")";
        String[] whereArgs = new String[fields.size() + 1];
        whereArgs[0] = typeName;
        int iargs = 1;
        for (String field : fields)
        {
            whereArgs[iargs] = field;
            iargs++;
        }
        db.delete("field_lookup", whereClause, whereArgs);
        
        // Every stored version of the type is re-indexed, whatever snapshot it belongs to;
        // lookup_field filters by snapshot when reading.
        String query = "SELECT id, version_id, content FROM version WHERE type = ?";
        Cursor cursor = db.rawQuery(query, new String[] { typeName });
        while (cursor.moveToNext())
        {
            long uid = cursor.getLong(0);
            long version_id = cursor.getLong(1);
            String content = cursor.getString(2);
            
            // Rows whose content does not parse to an object are skipped.
            JSONObject json = JSON.parseObjectOrNull(content);
            if (json != null)
            {
                put_model(uid, version_id, typeName, fields, json);
            }
        }
        cursor.close();
    }

    public void put_model(long uid, long version_id, String typeName, JSONObject model)
    {
        // Indexes every field registered for the type; an unregistered type adds nothing.
        Map<String, IFieldExtractor> extract_fields = type_to_extractors.get(typeName);

        if (extract_fields != null)
        {
            put_model(uid, version_id, typeName, extract_fields.keySet(), model);
        }
    }
    
    public void put_model(long uid, long version_id, String typeName, Collection<String> fields, JSONObject model)
    {
        // Compiled on first use and kept for the life of the instance, so repeated calls share one
        // statement.
        if (put_model_stmt == null)
        {
            String query = "INSERT INTO field_lookup (id, version_id, type, field, value) VALUES (?, ?, ?, ?, ?)";
            put_model_stmt = db.compileStatement(query);
        }
        SQLiteStatement stmt = put_model_stmt;
        
        Map<String, IFieldExtractor> extract_fields = type_to_extractors.get(typeName);
        if (extract_fields == null) return;
        
        // Fields without an extractor are skipped. Rows are only inserted, never replaced, so
        // indexing the same version twice leaves duplicate rows; rebuild_fields deletes before
        // calling this.
        for (String field : fields)
        {
            IFieldExtractor extractor = extract_fields.get(field);
            if (extractor != null)
            {
                try
                {
                    List<String> values = extractor.getValuesForField(model, field);
                    if (values != null)
                    {
                        // Each value becomes its own row, so a field with three values adds three
                        // rows and a null list adds none.
                        for (String value : values)
                        {
                            stmt.bindLong(1, uid);
                            stmt.bindLong(2, version_id);
                            stmt.bindString(3, typeName);
                            stmt.bindString(4, field);
                            stmt.bindString(5, value);
                            stmt.executeInsert();
                        }
                    }
                }
                catch (JSONException e)
                {
                    // A failing field is logged and skipped, and the remaining fields are still
                    // indexed.
                    e.printStackTrace();
                }
            }
        }
    }
    
    public static void delete_model(long uid, long version_id)
    {
        String[] whereArgs = new String[] { "" + uid, "" + version_id };
        // Removes the rows of every type and field for that version.
        db.delete("field_lookup", "id = ? AND version_id = ?", whereArgs);
    }
    
    public static List<Long> lookup_field(String typeName, String field, String value)
    {
        List<Long> items = new ArrayList<Long>();
        
        String query = "SELECT id, version_id FROM field_lookup WHERE type = ? AND field = ? AND value = ?";
        // Rows come back in whatever order SQLite yields; the version serves only the snapshot
        // check and is dropped from the result.
        Cursor cursor = db.rawQuery(query, new String[] { typeName, field, value });
        
        while (cursor.moveToNext())
        {
            long id = cursor.getLong(0);
            long version = cursor.getLong(1);

            // only keep items that belong to the current snapshot
            if (Datastore.snapshotItemExists(id, version))
            {
                items.add(id);
            }
        }
        cursor.close();
        
        return items;
    }
    
    public static <T extends VersionedModel> List<T> fetch_field(String field, String value, Class<T> klass)
    {
        String typeName = Datastore.typeNameFromType(klass);
        List<Long> ids = lookup_field(typeName, field, value);
        List<T> values = new ArrayList<T>(ids.size());
        
        for (long id : ids)
        {
            // One Datastore.getVersionById call per matching id.
            values.add(Datastore.getVersionById(id, klass));
        }
        
        return values;
    }
    
    public static <T extends VersionedModel> T fetch_first(String field, String value, Class<T> klass)
    {
        String typeName = Datastore.typeNameFromType(klass);
        List<Long> ids = lookup_field(typeName, field, value);
        
        // The first row of an unordered query is taken; null when nothing matches in the current
        // snapshot.
        return ids.size() > 0 ? Datastore.getVersionById(ids.get(0), klass) : null;
    }
}
