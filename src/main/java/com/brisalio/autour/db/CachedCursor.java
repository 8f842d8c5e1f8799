/*
 * Wraps a Cursor and positions it on the first row at construction. Each column's value is cached
 * for the current row, so repeated reads skip the cursor. next() advances the cursor and
 * invalidates the cache.
 */
package com.brisalio.autour.db;

import android.database.Cursor;

class CachedCursor 
{
	private Cursor cursor;
	private boolean hasCurrentItem;
	/**
	 * There is one flag per column, shared by longCache and stringCache, so a column should be
	 * read through only one of the two getters.
	 */
	private boolean[] hasCachedData;
	private long[] longCache;
	private String[] stringCache;
	
	/**
	 * columnCount sizes the caches, so any column index at or above it throws
	 * ArrayIndexOutOfBoundsException.
	 */
	protected CachedCursor(Cursor cursor, int columnCount) {
		this.cursor = cursor;
		this.hasCurrentItem = cursor.moveToFirst();
		
		this.hasCachedData = new boolean[columnCount];
		this.longCache = new long[columnCount];
		this.stringCache = new String[columnCount];
	}
	
	public void close() {
		cursor.close();
	}
	
	public boolean hasItem() {
		return hasCurrentItem;
	}
	
	public void next() {
		hasCurrentItem = cursor.moveToNext();
		// Clears every flag so that values cached for the previous row are never returned for the
		// new one.
		for (int i = 0; i < hasCachedData.length; i++) {
			hasCachedData[i] = false;
		}
	}
	
	public long getLong(int columnIndex) {
		if (hasCachedData[columnIndex]) {
			return longCache[columnIndex];
		}
		else {
			longCache[columnIndex] = cursor.getLong(columnIndex);
			hasCachedData[columnIndex] = true;
			return longCache[columnIndex];
		}
	}
	
	public String getString(int columnIndex) {
		if (hasCachedData[columnIndex]) {
			return stringCache[columnIndex];
		}
		else {
			stringCache[columnIndex] = cursor.getString(columnIndex);
			hasCachedData[columnIndex] = true;
			return stringCache[columnIndex];
		}
	}
	
	public boolean isNull(int columnIndex) {
		return cursor.isNull(columnIndex);
	}
}
