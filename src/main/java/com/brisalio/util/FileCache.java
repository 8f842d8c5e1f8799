package com.brisalio.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.io.Files;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.brisalio.threading.ThreadUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

import javax.annotation.Nullable;

public class FileCache {
	
	/// Values for isFileStale and retrieveFile:
	/** Interpret maxDaysStale of 0 document as always stale, try to update if possible. */
	public static final int DAYS_ALWAYS_STALE = 0;
	/** Interpret maxDaysToExpire of 0 document as never expiring. */
	public static final int DAYS_NO_EXPIRY = 0;
	/** Interpret maxDaysStale or maxDaysToExpire of -1 document as cache-only:
	 *  make no attempts to retrieve or update the file.
	 */
	public static final int DAYS_DONT_UPDATE = -1;
	
	private static final int RETRIEVE_DEFAULT_DAYS_STALE = 1;
	private static final int RETRIEVE_DEFAULT_DAYS_TO_EXPIRE = 7;
	
	private File directoryPath;
	private SQLiteDatabase db;

	public FileCache (File directoryPath) {		
		this.directoryPath = directoryPath;
		// The directory must exist before the database file inside it can be opened.
		directoryPath.mkdirs();
		db = SQLiteDatabase.openOrCreateDatabase(new File(directoryPath, "filecache.db"), null);
		// key is the primary key, so each key maps to exactly one file. expires and lastUpdate
		// hold epoch milliseconds; NULL means no expiry or never updated.
		String query = "CREATE TABLE IF NOT EXISTS cache (key TEXT PRIMARY KEY, filename TEXT, expires INTEGER, lastUpdate INTEGER)";
		db.execSQL(query);
		query = "CREATE INDEX IF NOT EXISTS idx_expires ON cache(expires)";
		db.execSQL(query);
	}
	
	public FileCache (Context context)  {
		this(new File(context.getExternalCacheDir(), "filecache"));
	}

	public void close() {
		db.close();
	}
	
	/**
	 * Gets the path for a cached file, if it is cached; or if it isn't cached, creates an entry for
	 * a future cached version.
	 * @param key
	 * 		Key to the cached file. Typically a URL string, but need not be.
	 * @param daysToCache
	 * 		If DAYS_DONT_UPDATE, just look up the cached file. If 0, retain the cache forever.
	 * 		Otherwise, delete the cached file if unused for this many days.
	 * @return
	 * 		The full path of the file if it is cached or daysToCache != DAYS_DONT_UPDATE;
	 * 		null if it isn't cached and daysToCache == DAYS_DONT_UPDATE.
	 */
	public File pathForCachedFile(String key, int daysToCache) {
		String query = "SELECT filename, lastUpdate FROM cache WHERE key = ?";
		String[] args = { key };
		String path = null;
		Long tsLastUpdate = null;
		Cursor cursor = db.rawQuery(query, args);
		if (cursor.moveToFirst()) { // cache hit
			path = cursor.getString(0);
			if (!cursor.isNull(1)) {
				tsLastUpdate = cursor.getLong(1);
			}
		}
		cursor.close();
		
		// With DAYS_DONT_UPDATE nothing is written, and a miss returns null. Otherwise a row is
		// created or refreshed, and the returned path may name a file that does not exist yet.
		if (daysToCache != DAYS_DONT_UPDATE) {
			if (path == null) {
				String ext = "";
				String[] keyparts = key.split("\\.");
				if (keyparts.length > 1) {
					String extCandidate = keyparts[keyparts.length - 1];
					if (extCandidate.matches("[a-zA-Z_-]+")) {
						// could be an extension, so use it as the file extension
						ext = extCandidate;
					}
				}
				path = UUID.randomUUID() + "." + ext ;
			}
			
			Long tsNew = null;
			// DAYS_NO_EXPIRY stores NULL in expires. removeExpired compares with "<", which is
			// never true for NULL in SQL, so such rows are never removed.
			if (daysToCache != DAYS_NO_EXPIRY) {
				Calendar calendar = Calendar.getInstance();
				calendar.add(Calendar.DAY_OF_YEAR, daysToCache);
				tsNew = calendar.getTimeInMillis();
			}
			
			query = "INSERT OR REPLACE INTO cache (key, filename, expires, lastUpdate) VALUES (?, ?, ?, ?)";
			// INSERT OR REPLACE rewrites the whole row, so the lastUpdate read above is written
			// back. Passing null here would make the file look never updated and therefore stale.
			// Each call also moves expires forward, so expiry counts from the last use, not from
			// creation.
			db.execSQL(query, new Object[] { key, path, tsNew, tsLastUpdate });			
		}
		
		return path == null ? null : new File(directoryPath, path);
	}
	
	/**
	 * Gets the path for a cached file, if it is cached; otherwise null.
	 * No cache entry is created. To create one, use
	 * pathForCachedFile(key, daysToCache).
	 * @param key
	 */
	public File pathForCachedFile(String key) {
		return pathForCachedFile(key, DAYS_DONT_UPDATE);
	}
	
	public void removeCachedFile(String key) {
		// A missing key is ignored. The row is deleted before the file.
		File file = pathForCachedFile(key);
		if (file != null) {
			String query = "DELETE FROM cache WHERE key = ?";
			db.execSQL(query, new String[] { key });
			file.delete();
		}
	}
	
	private static long tsNow() {		
		return Calendar.getInstance().getTimeInMillis();
	}
	
	/**
	 * Removes all expired files from the cache.
	 */
	public void removeExpired() {
		// One timestamp serves both the SELECT and the DELETE. A row that expired between two
		// separate readings would otherwise lose its row without its file being collected.
		long tsNow = tsNow();
		String query = "SELECT filename FROM cache WHERE expires < " + tsNow;
		Cursor cursor = db.rawQuery(query, null);
		ArrayList<File> files = new ArrayList<File>(cursor.getCount());
		while (cursor.moveToNext()) {
			File file = new File(directoryPath, cursor.getString(0));
			files.add(file);
		}
		cursor.close();
		// Filenames are read before the rows are deleted, since the query would find nothing
		// afterwards. Files are removed only after their rows are gone.
		query = "DELETE FROM cache WHERE expires < " + tsNow;
		db.execSQL(query);
		for (File file : files) {
			file.delete();
		}
	}
	
	/**
	 * Gets the date when the file was last updated.
	 * @param key
	 * @return The date when the file was last updated, or null if the file is not in the cache.
	 */
	public Date getLastUpdated(String key) {
		// Returns null both for a missing key and for an entry never marked as updated.
		String query = "SELECT lastUpdate FROM cache WHERE key = ?";
		Cursor cursor = db.rawQuery(query, new String[] { key });
		Date date = null;
		if (cursor.moveToFirst()) {
			if (!cursor.isNull(0)) {
				date = new Date(cursor.getLong(0));
			}
		}
		cursor.close();
		return date;
	}
	
	/**
	 * Determines whether the contents of a file should be considered stale.
	 * @param key
	 * @param daysStale
	 * @return
	 * 		True if the file hasn't been updated since it was considered stale; or if daysStale is DAYS_ALWAYS_STALE.
	 * 		Otherwise, false.
	 */
	public boolean isFileStale(String key, int daysStale) {
		if (daysStale == DAYS_ALWAYS_STALE) {
			return true;
		}
		if (daysStale == DAYS_DONT_UPDATE) {
			return false;
		}
		
		Date lastUpdated = getLastUpdated(key);
		Calendar staleCalendar = Calendar.getInstance();
		// Example: daysStale 1 checked at 10:00 on the 5th gives a cutoff of 10:00 on the 4th. An
		// entry updated at 09:00 on the 4th is then stale. A key with no row or a NULL lastUpdate
		// is always stale.
		staleCalendar.add(Calendar.DAY_OF_YEAR, -daysStale);
		
		boolean result = lastUpdated == null || lastUpdated.before(staleCalendar.getTime());
		return result;
	}
	
	/**
	 * Marks the file as updated. Should be called once for each downloaded file.
	 * @param key
	 */
	public void markAsUpdated(String key) {
		// Only an existing row is changed; no entry is created here.
		String query = "UPDATE cache SET lastUpdate = ? WHERE key = ?";
		Object[] args = {
			tsNow(),
			key
		};
		db.execSQL(query, args);
	}
		
	/**
	 * Download a file using this FileCache. If successful, mark the file as updated.
	 */
	public ListenableFuture<File> downloadFile(final URL url, int daysToCache) {
		return downloadFile(url, url.toString(), daysToCache);
	}
	
	/**
	 * Download a remote file, treating the key of the String downloadUrl as the URL.
	 * @param downloadUrl Path to the remote file.
	 * @param daysToCache How long to retain the cached file.
	 * @return The cache path.
	 */
	public ListenableFuture<File> downloadFile(String downloadUrl, int daysToCache) {
		// DAYS_ALWAYS_STALE makes this overload download every time.
		return downloadFile(downloadUrl, daysToCache, DAYS_ALWAYS_STALE);
	}
	
	/**
	 * Download a remote file, treating the key of the String downloadUrl as the URL.
	 * @param downloadUrl Path to the remote file.
	 * @param daysToCache How long to retain the cached file if it is unused.
	 * @param daysBeforeStale
	 * 		If the file is not cached or is cached and stale,
	 * 		will retrieve the remote version. Otherwise,
	 * 		will return the cache path.
	 * @return The cache path.
	 */
	public ListenableFuture<File> downloadFile(String downloadUrl, int daysToCache, int daysBeforeStale) {
		ListenableFuture<File> future;
		try {
			URL url = new URL(downloadUrl);
			future = downloadFile(url, downloadUrl, daysToCache, daysBeforeStale);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			// A malformed string is reported through a failed future rather than thrown to the
			// caller.
			future = CancellableFutureTask.immediateFailure(e);
		}
		return future;
	}
	
	/**
	 * Download a remote file.
	 * @param url URL to the remote file.
	 * @param key The cache key for the remote file.
	 * @param daysToCache How long to retain the cached file if it is unused.
	 * @param daysBeforeStale
	 * 		If the file is not cached or is cached and stale,
	 * 		will retrieve the remote version. Otherwise,
	 * 		will return the cache path.
	 * @return The cache path.
	 */
	public ListenableFuture<File> downloadFile(URL url, String key, int daysToCache, int daysBeforeStale) {
		if (isFileStale(key, daysBeforeStale)) {
			return downloadFile(url, key, daysToCache);
		} else {
			// maybe cached and not stale
			File file = pathForCachedFile(key, daysToCache);
			return CancellableFutureTask.<File>immediate(file);
		}
	}
	
	/**
	 * Always download the file.
	 * @param url
	 * @param key The cache key for the remote file.
	 * @param daysToCache How long to retain the cached file if it is unused.
	 * @return The cached file.
	 */
	public ListenableFuture<File> downloadFile(final URL url, final String key, int daysToCache) {
		// The row, and so the path, is created on the calling thread before the task is queued.
		// markAsUpdated relies on that row, because an UPDATE on a missing key changes nothing.
		final File file = pathForCachedFile(key, daysToCache);
		
		CancellableFutureTask<File> future = new CancellableFutureTask<File>(new Callable<File>() {			
			@Override
			public File call() throws Exception {
				HttpURLConnection conn = null;
				try {
					boolean partialDownload = false;
					try {
						conn = (HttpURLConnection) url.openConnection();
						final InputStream stream = conn.getInputStream();
						// Set only once the connection has yielded a stream. A failure before this
						// point keeps any earlier copy and returns it. A failure during the copy
						// deletes the file, because the copy overwrites it and may have left it
						// truncated.
						partialDownload = true;
						Files.asByteSink(file).writeFrom(stream); // overwrites the contents of an existing file at file
						// Marked only after a complete copy, so lastUpdate always refers to a
						// finished download.
						markAsUpdated(key);
						return file;
					} catch (IOException e) {
						e.printStackTrace();
						if (partialDownload) {
							file.delete();
							throw e;
						} else if (file.exists()) {
							// Download failed, but we do have a copy of the file.
							// Return the old copy instead of an exception.
							return file;
						} else {
							throw e;
						}
					}
				} finally {
					if (conn != null) {
						// Runs on every path, including the return of an old copy after a failed
						// connection.
						conn.disconnect();
					}
				}
			}
		});
						
		ThreadUtil.threadpool.execute(future);
		
		return future;
	}
	
	/**
	 * A file handler for a file retrieved from a remote source.
	 */
	public interface FileHandler {
		/**
		 * Called once for the retrieved file.
		 * @param file
		 *   The retrieved file; or null if
		 *   the file could not be retrieved.
		 */
		void onFileRetrieved(@Nullable File file);
	}

	/**
	 * Retrieves a file located at the given URL.
	 * 
	 * By default, files are considered stale after
	 * 1 day, and are retained for 7 days.
	 * @param url
	 * @param handler
	 *   A function to be called with the file. This
	 *   handler is triggered inside the user interface
	 *   thread; use retrieveFile(url, daysBeforeStale, daysToExpire, executor, handler)
	 *   to specify an alternative executor.
	 */
	public void retrieveFile(URL url, FileHandler handler) {
		retrieveFile(url,
				RETRIEVE_DEFAULT_DAYS_STALE,
				RETRIEVE_DEFAULT_DAYS_TO_EXPIRE,
				handler);
	}
	
	/**
	 * Retrieves a file located at the given URL.
	 * @param url
	 *   Path to document. If there is a cache hit,
	 *   and the document is not stale, then will return the document
	 *   without querying the URL. The cache will use the external
	 *   form of this URL as the cache key. The URL must not be dynamic
	 *   in the sense of two queries with the same URL returning
	 *   different results.
	 * @param daysBeforeStale
	 *   If document is older than this value, will requery the server
	 *   for an updated document. Use FileCache.DAYS_ALWAYS_STALE to always
	 *   retrieve a new document.
	 * @param daysToExpire
	 *   Number of days to cache the document before it is deleted.
	 *   Use FileCache.DAYS_NO_EXPIRY to retain the document indefinitely.
	 * @param handler
	 *   A function to be called with the file. This
	 *   handler is triggered inside the user interface
	 *   thread; use retrieveFile(url, daysBeforeStale, daysToExpire, executor, handler)
	 *   to specify an alternative executor.
	 */
	public void retrieveFile(URL url, int daysBeforeStale, int daysToExpire, FileHandler handler) {
		retrieveFile(url, daysBeforeStale, daysToExpire, ThreadUtil.getUiThreadExecutor(), handler);
	}
	
	/**
	 * Retrieves a file located at the given URL, executing
	 * the callback in the specified executor.
	 * This method may block on the calling thread.
	 * @param url
	 *   Path to document. If there is a cache hit,
	 *   and the document is not stale, then will return the document
	 *   without querying the URL. The cache will use the external
	 *   form of this URL as the cache key. The URL must not be dynamic
	 *   in the sense of two queries with the same URL returning
	 *   different results.
	 * @param daysBeforeStale
	 *   If document is older than this value, will requery the server
	 *   for an updated document. Use FileCache.DAYS_ALWAYS_STALE to always
	 *   retrieve a new document.
	 * @param daysToExpire
	 *   Number of days to cache the document before it is deleted.
	 *   Use FileCache.DAYS_NO_EXPIRY to retain the document indefinitely.
	 * @param executor
	 *   Executor in which the callback should execute.
	 * @param handler
	 *   A function to be called with the file, inside the given executor.
	 */
	public void retrieveFile(URL url, int daysBeforeStale, int daysToExpire, Executor executor, FileHandler handler) {
		retrieveFile(url, url.toExternalForm(), daysBeforeStale, daysToExpire, executor, handler);
	}
	
	/**
	 * Retrieves a file located at the given URL, executing
	 * the callback in the specified executor.
	 * This method may block on the calling thread.
	 * @param url
	 *   Path to document. If there is a cache hit,
	 *   and the document is not stale, then will return the document
	 *   without querying the URL. The cache will use @a cacheKey
	 *   to key the document.
	 * @param cacheKey
	 *   Cache key. Must be unique for this document, and stable
	 *   for multiple queries of this URL.
	 * @param daysBeforeStale
	 *   If document is older than this value, will requery the server
	 *   for an updated document. Use FileCache.DAYS_ALWAYS_STALE to always
	 *   retrieve a new document.
	 * @param daysToExpire
	 *   Number of days to cache the document before it is deleted.
	 *   Use FileCache.DAYS_NO_EXPIRY to retain the document indefinitely.
	 * @param executor
	 *   Executor in which the callback should execute.
	 * @param handler
	 *   A function to be called with the file, inside the given executor.
	 */
	public void retrieveFile(URL url, String cacheKey,
			int daysBeforeStale, int daysToExpire,
			Executor executor,
			final FileHandler handler) {
		ListenableFuture<File> future = null;
		
		// The cache is used only when the entry is fresh and its file is on disk. A fresh row
		// whose file is missing falls through to a download. The lookup also refreshes the expiry.
		if (!isFileStale(cacheKey, daysBeforeStale)) {
			File cachePath = pathForCachedFile(cacheKey, daysToExpire);
			if (cachePath != null && cachePath.exists()) {
				future = Futures.immediateFuture(cachePath);
			} 
		}
		
		if (future == null) {
			future = downloadFile(url, cacheKey, daysToExpire);
		}
		
		ThreadUtil.addFutureListener(future, new ThreadUtil.IFutureListener<File>() {
			@Override
			public void onFutureComplete(@Nullable File result) {
				handler.onFileRetrieved(result);
			}
			
			@Override
			public void onFutureError(Exception e) {
				e.printStackTrace();
				handler.onFileRetrieved(null); // Return nothing on failure.
			}
		}, executor);
	}
	
	/**
	 * Retrieves a file located at the given URL.
	 * By default, files are considered stale after
	 * 1 day, and are retained for 7 days.
	 * @param url
	 *   Path to document. If there is a cache hit,
	 *   and the document is not stale, then will return the document
	 *   without querying the URL. The cache will use the external
	 *   form of this URL as the cache key.
	 *   
	 *   This future is completed on the non-UI thread.
	 */
	public Future<File> retrieveFile(URL url) {
		// This future never completes exceptionally; a failed retrieval sets it to null.
		final SettableFuture<File> fileFuture = SettableFuture.create();
		
		retrieveFile(url,
						RETRIEVE_DEFAULT_DAYS_STALE,
						RETRIEVE_DEFAULT_DAYS_TO_EXPIRE,
						ThreadUtil.threadpool,
						new FileHandler() {
							@Override
							public void onFileRetrieved(@Nullable File file) {
								fileFuture.set(file);
							}
					});
		
		return fileFuture;
	}
	
}
