/*
 * Logging and profiling helpers that prefix each message with the thread id and the calling class,
 * line and method, and log under the shared tag. print splits long messages, logQuery dumps a
 * query's rows as comma-separated lines, and Profiler gathers timing statistics over repeated
 * runs.
 */
package com.brisalio.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

public class Debug {
	
	public static final boolean DEBUG = true;
	
	public static String tag = "Exhibit";
	
	/**
	 * Buffer size handed to method tracing: 400 MiB.
	 */
	private static final int DEBUG_TRACE_SIZE = 400 * 1024 * 1024; 
	
	/**
	 * Set when the class loads; time() counts milliseconds from that moment.
	 */
	private static long start_time = System.currentTimeMillis();
	
	public static long time() {
		return System.currentTimeMillis() - start_time;
	}
	
	public static String caller() {
		final String packageName = "com.brisalio.";
		
		// Picks a fixed stack depth, taken as the code that called print or error; calling
		// caller() directly or through another wrapper shifts which frame is reported.
		final StackTraceElement caller = Thread.currentThread().getStackTrace()[4];
		String callerClassName = caller.getClassName();
		
		// E.g. com.brisalio.util.Foo becomes util.Foo; classes outside the package keep their full
		// name.
		if (callerClassName.startsWith(packageName))
			callerClassName = callerClassName.substring(packageName.length());
		
	    return callerClassName + ":" + caller.getLineNumber() + ":" + caller.getMethodName() + "() ";
	}
	
	private static String tag() {
		return tag;
	}
	
	public static final void print(final String msg) {
		String message = Thread.currentThread().getId() + ";" + caller() + msg;		
		// Logs in chunks of at most 4000 characters; e.g. a 9000-character message goes out as
		// 4000, 4000 and 1000. The prefix keeps the message non-empty, so at least one line is
		// logged.
		while (message.length() > 0) {
			final int length = (message.length() < 4000) ? message.length() : 4000;
			Log.i(tag(), message.substring(0, length));
			message = message.substring(length);
		}
	}
	
	public static final void print(final String msg, final boolean debug) {
		// Unlike print(String), this variant logs the message in one piece without splitting.
		if (debug) Log.i(tag(), Thread.currentThread().getId() + ";" + caller() + msg);
	}
	
	public static final void error(final String msg) {
		Log.e(tag(), Thread.currentThread().getId() + ";" + caller() + msg);
	}
	
	public static final void error(final String msg, final boolean debug) {
		if (debug) Log.e(tag(), Thread.currentThread().getId() + ";" + caller() + msg);
	}
	
	public static final void startTrace(final String traceName, final boolean debug) {
		if (debug) android.os.Debug.startMethodTracing(traceName, DEBUG_TRACE_SIZE);
	}
	
	public static final void stopTrace(final boolean debug) {
		if (debug) android.os.Debug.stopMethodTracing();
	}
	
	public static void logQuery(final Context context, final Uri uri) {
		print("Querying " + uri.toString());
		final Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
		logQuery(cursor);
	}
	
	public static void logQuery(final SQLiteDatabase db, final String query) {
		print("Querying " + query);
		final Cursor cursor = db.rawQuery(query, null);
		logQuery(cursor);
	}
	
	private static void logQuery(final Cursor cursor) {
		if (cursor == null)
			return;
		
		String headerLine = "";
		// Each column name is followed by a comma, matching the row lines below.
		for (final String columnName : cursor.getColumnNames()) {
			headerLine += columnName + ",";
		}
		print(headerLine);
		
		try {
		while (cursor.moveToNext()) {
			String line = "";
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				String value = cursor.getString(i);
				// When getString gives null for a column that is not SQL NULL, the value is read
				// as a long instead.
				if (value == null && !cursor.isNull(i))
					value = Long.toString(cursor.getLong(i));
				// SQL NULL is shown as <?>.
				if (value == null)
					value = "<?>";
				
				line += value + ",";
			}
			print(line);
		}
		} finally {
			// Closes the cursor even if a read throws.
			cursor.close();
		}
	}
	
	/**
	 * Accumulates count, total, minimum and maximum of elapsed nanoseconds over startRun/stopRun
	 * pairs; stopRun measures from the most recent startRun, so each must follow one.
	 */
	public static class Profiler {
		private int count = 0;
		private long nsAccum = 0;
		private long nsMin = Long.MAX_VALUE;
		private long nsMax = Long.MIN_VALUE;
		private long nsBefore;
		
		public Profiler() {
		}
		
		public void reset() {
			count = 0;
			nsAccum = 0;
			nsMin = Long.MAX_VALUE;
			nsMax = Long.MIN_VALUE;
		}
		
		public void startRun() {
			nsBefore = System.nanoTime();
		}
		
		public void stopRun() {
			final long nsElapsed = System.nanoTime() - nsBefore;
			count++;
			nsAccum += nsElapsed;
			nsMin = Math.min(nsMin, nsElapsed);
			nsMax = Math.max(nsMax, nsElapsed);
		}
		
		@Override
		public String toString() {
			// The average is total over count in whole nanoseconds, then turned into milliseconds;
			// e.g. runs of 1, 2 and 4 ms give 7000000 / 3 = 2333333 ns, shown as 2.333333ms avg.
			return 
				count + " runs, " + 
				(count == 0 ? 0 : nsAccum / count) / 1000000.0 + "ms avg, " +
				nsMin / 1000000.0 + "ms min, " +
				nsMax / 1000000.0 + "ms max";
		}
	}
}
