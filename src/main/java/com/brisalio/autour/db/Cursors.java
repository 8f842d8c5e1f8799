/*
 * Static factories that wrap a cursor in a CursorFilter or a CursorTransformer and return it typed
 * as a plain Cursor.
 */
package com.brisalio.autour.db;

import android.database.Cursor;

import com.google.common.base.Function;
import com.google.common.base.Predicate;

import java.util.List;

public abstract class Cursors {
	public static Cursor filter(Cursor cursor, Predicate<Cursor> predicate) {
		return new CursorFilter(cursor, predicate);
	}
	
	public static Cursor transform(Cursor cursor, Function<Cursor, List<?>> function, String[] toColumns) {
		return new CursorTransformer(cursor, function, toColumns);
	}
}
