/*
 * Keeps favorite ids and recent ids in two SQLite tables, reached through one static database
 * handle. start must run before any other method, and stop drops the handle. UNIQUE ON CONFLICT
 * REPLACE means inserting an id that already exists replaces its row, so a favorite added twice
 * stays a single row, and re-adding a recent refreshes its date. Write methods report SQLite
 * failures as a false return, and readers log them and return false or an empty list.
 */
package com.brisalio.autour.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Pair;

import com.brisalio.util.Debug;
import com.brisalio.util.Platform;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 *  Manage favorites and recents.
 */
public class CollectionHandler 
{
	private CollectionHandler() { }
	
	/**
	 * Set by start and cleared by stop; a query made while it is null throws NullPointerException,
	 * which none of the catch blocks here handle.
	 */
	private static SQLiteDatabase db;
	
	public static void start(SQLiteDatabase database)
	{
		// get the database handle
		db = database;
		
		// add tables
		String statement = 	"CREATE TABLE IF NOT EXISTS favorites (id INTEGER UNIQUE ON CONFLICT REPLACE)";
		
		// A failure to create a table is only logged, so start still goes on to attempt the second
		// table.
		try 
		{
			db.execSQL(statement);
		} catch (SQLiteException e) 
		{
			Debug.error("Failed to add favorites table");
		} 
		
		// The date is stored as TEXT produced by Platform.dateToString.
		statement = "CREATE TABLE IF NOT EXISTS recents (id INTEGER UNIQUE ON CONFLICT REPLACE, date TEXT)";
		
		try 
		{
			db.execSQL(statement);
		} catch (SQLiteException e) 
		{
			Debug.error("Failed to add recents table");
		} 
	}
	
	public static void stop()
	{
		db = null;
	}

    /**
     * Checks if the specified uid is a favorite. 
     */
    public static boolean is_favorite(long uid)
    {
    	boolean result = false;
    	
    	String sql = "SELECT id FROM favorites WHERE id = ?";
		Cursor cursor = null;

		try 
		{
			// The uid is passed as a bound argument string, and any matching row makes the result
			// true.
			cursor = db.rawQuery(sql, new String[] { Long.toString(uid) });
			if (cursor.moveToFirst())
			{
				result = true;
			}
		} catch (SQLiteException exc) 
		{
			Debug.error("could not check if uid " + uid + " is favorite");
		} finally 
        {
			if (cursor != null)
            {
				cursor.close();
            }
		}

        return result;
    }

    /**
     * Adds the specified uid as a favorite. 
     */
    public static boolean add_favorite(long uid)
    {
    	// Starts true and turns false only if execSQL throws.
    	boolean result = true;
    	
    	String sql = "INSERT INTO favorites (id) VALUES (?)";
		try 
		{
			db.execSQL(sql, new String[] { Long.toString(uid) });
		} 
		catch (SQLiteException e) 
		{
			result = false;
		}

        return result;
    }

    /**
     * Removes the specified uid as a favorite. 
     */
    public static boolean remove_favorite(long uid)
    {
    	boolean result = true;
    	
    	String sql = "DELETE FROM favorites WHERE id = ?";
		try 
		{
			db.execSQL(sql, new String[] { Long.toString(uid) });
		} 
		catch (SQLiteException e) 
		{
			result = false;
		}
		
        return result;
    }

    /** Clears all favorites. */
    public static boolean clear_favorites()
    {
    	// Starts false and is set true only after the DELETE succeeds.
    	boolean result = false;
    	
    	String sql = "DELETE FROM favorites";
		try 
		{
			db.execSQL(sql);
			result = true;
		} 
		catch (SQLiteException e) {}
        return result;
    }
    
    /**
     * Returns all the favorites.
     */
    public static List<Long> get_favorites()
    {
       	List<Long> result = new ArrayList<Long> ();

    	String sql = "SELECT id FROM favorites";
		
		Cursor cursor = null;
		
		try
		{
			cursor = db.rawQuery(sql, null);
			if (cursor.moveToFirst())
			{
				do {
					// Column 0 is the id, the only selected column.
					result.add(cursor.getLong(0));
				} while (cursor.moveToNext());
			}
		} catch (SQLiteException e) 
		{
			Debug.error("could not " + sql);
		} 
        finally 
        {
        	if (cursor != null) {
        	cursor.close();
            }
        }
		
		return result;
    }

    /**
     * Adds the specified uid to the recents with the current date.
     */
    public static boolean add_recent(long uid)
    {
		// current date
        Date date = new Date();
        boolean result = true;

        String sql = "INSERT INTO recents (id, date) VALUES (?, ?)";
		try 
		{
			db.execSQL(sql, new String[] { Long.toString(uid), Platform.dateToString(date) });
		} 
		catch (SQLiteException e) 
		{
			result = false;
		}
		
        return result;
    }
    
    /** Clears  all recents. */
    public static boolean clear_recents()
    {
    	boolean result = false;
    	
    	String sql = "DELETE FROM recents";
		try 
		{
			db.execSQL(sql);
			result = true;
		} 
		catch (SQLiteException e) {}
		
        return result;
    }

    /**
     * Returns all recents and their dates.
     */
    public static List<Pair<Long, Date>> get_recents()
    {
       	List<Pair<Long, Date>> result = new ArrayList<Pair<Long, Date>> ();

    	// ORDER BY compares the stored date strings as text.
    	String sql = "SELECT id, date FROM recents ORDER BY date";
		Cursor cursor = null;
		
		try
		{
			cursor = db.rawQuery(sql, null);
			if (cursor.moveToFirst())
			{
				do {
					// A per-row try means a row whose date fails to parse is logged and skipped,
					// while the rows after it are still read.
					try 
					{
						long uid = cursor.getLong(0);
						Date date = Platform.stringToDateTime(cursor.getString(1));						
						result.add(new Pair<Long, Date>(uid, date));
					} catch (Exception e) {
						Debug.error("Error in get_recents: " + e.getMessage());
					}
				} while (cursor.moveToNext());
			}
		} catch (SQLiteException e) 
		{
			Debug.error("could not " + sql);
		} 
		finally
		{
	       	if (cursor != null) {
	       		cursor.close();
	        }
		}
        
        return result;		
    }
}
