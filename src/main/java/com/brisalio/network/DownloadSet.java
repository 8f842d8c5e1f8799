/*
 * Collects the metadata objects and file contents one snapshot needs, then downloads them in the
 * background through a WebConnectionManager. Metadata goes out as batched JSON POSTs and files as
 * one request each; a response thread drains a mailbox, stores the metadata in the Datastore
 * within a single transaction per batch, and queues file downloads once their size is known. Items
 * queued from outside are first staged in a map and only merged into the request sets by
 * getDownloadSize, isDownloadComplete or queueDownloads. The set counts as complete when it has
 * failed or when nothing is left pending or in flight; completion stops the connections and fires
 * the listener once.
 */
package com.brisalio.network;

import android.os.Build;

import com.brisalio.autour.Hosts;
import com.brisalio.autour.db.Annotation;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Device;
import com.brisalio.autour.db.FileVersion;
import com.brisalio.autour.db.SiteMap;
import com.brisalio.autour.db.Snapshot;
import com.brisalio.autour.db.SnapshotItem;
import com.brisalio.threading.Mailbox;
import com.brisalio.threading.Notifier;
import com.brisalio.util.Debug;
import com.brisalio.util.JSON;
import com.brisalio.util.Platform;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Represents a set of files to download.  Downloads asynchronously.
 * 
 * It is possible to cancel downloads.
 */
public class DownloadSet {

	/**
	 * The batch loop pre-increments from zero and stops at this value, so each POST carries at
	 * most 99 objects.
	 */
	private static final int MAX_BATCH_DOWNLOADS = 100;

	private static final boolean DEBUG_LOADER = true;

	// Meter of totals
	int download_size = 0;
	/**
	 * download_size sums expected bytes (item sizes plus file content sizes), download_progress
	 * sums reported deltas, and requests_count tracks requests sent but not yet answered.
	 */
	int download_progress = 0;
	int requests_count = 0;
	
	public interface IOnDownloadProgressListener {
		void onDownloadProgress(long downloaded, long total);
	}
	
	public interface IOnDownloadCompleteListener {
		void onDownloadComplete();
	}
	
	public interface IDownloadPred {
		boolean shouldDownload(SnapshotItem item);
	}
	
	long snapshot_id = 0;
	boolean download_failed = false;
	
	/**
	 * TreeSets dedupe by compareTo, so two requests with the same uid count as one even when their
	 * version_id differs.
	 */
	TreeSet<VersionedObjectRequest> object_requests = new TreeSet<VersionedObjectRequest>();
	TreeSet<FileObjectRequest> file_requests = new TreeSet<FileObjectRequest>();
	/**
	 * Files whose metadata is not yet cached; the file request waits until the metadata response
	 * supplies the expected size.
	 */
	TreeSet<Long> delayed_file_uids = new TreeSet<Long>();
	
	/**
	 * Staged uid mapped to whether its file content is also wanted; merged later by addUnadded.
	 */
	TreeMap<Long, Boolean> unadded_uid_to_file_required = new TreeMap<Long,Boolean>();
	
	/**
	 * Both mailboxes share one Notifier, so a single block wakes the response thread for either a
	 * response or a progress update.
	 */
	Notifier notifier = new Notifier();
	Mailbox<WebConnection.Response> receiver = new Mailbox<WebConnection.Response>(-1, notifier);
	Mailbox<WebConnection.Progress> progressReceiver = new Mailbox<WebConnection.Progress>(-1, notifier);
	
	Thread downloadResponseThread;
	
	WebConnectionManager webConnectionGroup;
	
	// client stuff

	IOnDownloadProgressListener onDownloadProgressListener;
	IOnDownloadCompleteListener onDownloadCompleteListener;
	
	public static DownloadSet fromSnapshot(Snapshot snap, IDownloadPred pred_latest, IDownloadPred pred_filesync) {
		DownloadSet d = new DownloadSet(snap.uid);
		d.addFromSnapshot(snap, pred_latest, pred_filesync);
		return d;
	}
	
	public DownloadSet(long snapshot_id) {
		this.snapshot_id = snapshot_id;
	}
	
	/**
	 * Reads snapshot items 0 to item_count; a file item wanted by pred_filesync also forces its
	 * metadata, but only when that metadata is not cached.
	 */
	private synchronized void addFromSnapshot(Snapshot snap, IDownloadPred pred_latest, IDownloadPred pred_filesync)
	{
		for(SnapshotItem i : Datastore.get_snapshot_items(snapshot_id, 0, snap.item_count)) {
			boolean download_file = false;
			if (i.type == SnapshotItem.TYPE_FILE) {
				if (pred_filesync.shouldDownload(i)) {
					download_file = true;
				}
			}

			boolean download_object = !i.cached && (download_file || pred_latest.shouldDownload(i));
			
			addItem(i, download_object, download_file);
		}
	}
	
	/**
	 * Uncached items get a metadata request counted by i.size; file content is counted only once
	 * per uid, because add returns false for duplicates.
	 */
	private synchronized void addItem(SnapshotItem i, boolean download_object, boolean download_file) {

		if (!i.cached && (download_object || download_file)) {
			VersionedObjectRequest o = new VersionedObjectRequest(i.uid, i.version_id, (i.type == SnapshotItem.TYPE_FILE));
			object_requests.add(o);
			download_size += i.size;
		}
		
		// An uncached file is delayed until its metadata arrives; a cached one is checked against
		// the disk right away.
		if (download_file) {
			if (!i.cached) {
				if (delayed_file_uids.add(i.uid)) {
					download_size += i.content_size;
				}
			} else {
				String path = Datastore.get_file_path(i.uid, i.version_id);
				boolean added = addFileRequest(i.uid, i.version_id, path, i.content_size);
				if (added) {
					download_size += i.content_size;
				}
			}
		}
	}
	
	/**
	 * Returns true only when a new request was added; a file is requested when its length on disk
	 * differs from the expected one, or when zero bytes are expected and the file is missing (an
	 * empty file that exists needs no request).
	 */
	private synchronized boolean addFileRequest(long uid, long version_id, String path, long expectedLength) {
		FileObjectRequest f = new FileObjectRequest(uid, version_id, path);
		if (file_requests.contains(f)) return false;
		File file = Platform.getFile(path);
		if (file.length() != expectedLength || (expectedLength == 0 && !file.exists())) {
			return file_requests.add(f);
		}
		return false;
	}
	
	/**
	 * Uids with no snapshot item are dropped; passing true for download_object forces a metadata
	 * request for any staged item that is not cached.
	 */
	private synchronized void addUnadded() {
		for (Map.Entry<Long, Boolean> e : unadded_uid_to_file_required.entrySet()) {
			SnapshotItem i = Datastore.get_snapshot_item(snapshot_id, e.getKey());
			if (i != null) {
				addItem(i, true, e.getValue());
			}
		}
		unadded_uid_to_file_required.clear();
	}
	
	public synchronized void setOnDownloadProgressListener(IOnDownloadProgressListener l) { onDownloadProgressListener = l; }
	public synchronized void setOnDownloadCompleteListener(IOnDownloadCompleteListener l) { onDownloadCompleteListener = l; }
	/**
	 * Merges staged items first so the total includes them.
	 */
	public int getDownloadSize() {
		addUnadded();
		return download_size;
	}
	public int getDownloadProgress() { return download_progress; }
	
	public long getSnapshotID() { return snapshot_id; }
	
	/**
	 * Never downgrades a staged file request: queueFile(7) followed by queueObject(7) keeps the
	 * value true.
	 */
	public synchronized void queueObject(long uid) {
		if (!unadded_uid_to_file_required.containsKey(uid)) {
			unadded_uid_to_file_required.put(uid, false);
		}
	}
	
	public synchronized void queueFile(long uid) {
		unadded_uid_to_file_required.put(uid, true);
	}
	
	/**
	 * Copies only the other set's pending and staged work into this set's staging map; requests it
	 * has already sent were cleared from its sets and are not included. It holds the other set's
	 * lock while iterating.
	 */
	public void appendSet(DownloadSet other) {
		if (other == null) return;
		assert(snapshot_id == other.snapshot_id);
		
		synchronized(other) {
			for (FileObjectRequest f : other.file_requests) {
				queueFile(f.uid);
			}
			for (Long uid : other.delayed_file_uids) {
				queueFile(uid);
			}
			for (VersionedObjectRequest o : other.object_requests) {
				queueObject(o.uid);
			}
			for (Map.Entry<Long, Boolean> e : other.unadded_uid_to_file_required.entrySet()) {
				if (e.getValue()) {
					queueFile(e.getKey());
				} else {
					queueObject(e.getKey());
				}
			}
		}
	}
	
	/**
	 * A failed set also counts as complete, so callers need hasDownloadFailed to tell the two
	 * apart.
	 */
	public synchronized boolean isDownloadComplete() {
		addUnadded();
		return (download_failed ||
			     (requests_count == 0 &&
			     file_requests.size() == 0 &&
			     object_requests.size() == 0));
	}
	
	public synchronized boolean hasDownloadFailed() {
		return download_failed;
	}

	/**
	 * When complete, the listeners are cleared after the callback so it fires only once; otherwise
	 * any requests added since the last pass are sent.
	 */
	private synchronized void checkDownloadComplete() {
		if(isDownloadComplete()){
			if (webConnectionGroup != null) {
				webConnectionGroup.stopInstance();
				webConnectionGroup = null;
			}
			if (onDownloadCompleteListener != null) {
				onDownloadCompleteListener.onDownloadComplete();
			}
			onDownloadCompleteListener = null;
			onDownloadProgressListener = null;
		} else {
			queueDownloads(); // Try again.
		}
	}
	
	public synchronized void queueDownloads() {
		// Sends requests for all pending objects (in batches) and files, then starts the response handling thread

		if (download_failed) return;

		// Merges staged uids first so they go out in this pass.
		addUnadded();
		
		if (webConnectionGroup == null) {
			webConnectionGroup = new WebConnectionManager();
		}

		StringBuilder buffer = new StringBuilder(4000);
		int batchSize = 0;
		for (Iterator<VersionedObjectRequest> i = object_requests.iterator(); i.hasNext(); )
		{
			batchSize = 0;
			buffer.setLength(0);

			// Builds a body such as [{"id":"5","version_id":"2"},...] with ids written as strings.
			buffer.append("[");
			while (++batchSize < MAX_BATCH_DOWNLOADS && i.hasNext())
			{
				// batchSize is 1 for the first entry of a batch, so every later entry gets a
				// leading comma.
				if (batchSize > 1)
					buffer.append(",");

				VersionedObjectRequest r = i.next();
				
				buffer.append("{");
				buffer.append("\"id\":\"");
				buffer.append(r.uid);
				buffer.append("\",\"version_id\":\"");
				buffer.append(r.version_id);
				buffer.append("\"}");
			}
			buffer.append("]");

			WebConnection.Request request = new WebConnection.Request(receiver, Hosts.address_for_batch_versions());
			request.setPost(buffer.toString().getBytes());
			request.setHeader("Accept-Encoding", ""); // disable gzip
			if (DEBUG_LOADER) {
				Debug.print("sending request for batch of "+batchSize+" objects", DEBUG_LOADER);
			}
			
			request.setProgressReceiver(progressReceiver);
			// A failed send marks the whole set failed and runs completion, which stops the
			// connections and fires the listener; requests not yet sent are left in the sets.
			if (! sendRequest(request)) {
				if (DEBUG_LOADER) {
					Debug.print("failed to send request",DEBUG_LOADER);
					Thread.dumpStack();
				}
				download_failed = true;
				checkDownloadComplete();
				return;
			}
			
			requests_count++;
			if (DEBUG_LOADER) {
				Debug.print("requests_count is now " + requests_count, DEBUG_LOADER);
			}
		}
		// Once sent, requests are tracked only by requests_count, not by the sets.
		object_requests.clear();
		
		// Each file is a separate GET whose body is saved directly to the item's path.
		for (FileObjectRequest r : file_requests) {
			WebConnection.Request request = new WebConnection.Request(receiver, Hosts.address_for_blob(r.uid, r.version_id));
			if (DEBUG_LOADER) {
				Debug.print("sending request for file " + r.filename, DEBUG_LOADER);
			}
			request.setFilename(r.filename);
			request.setProgressReceiver(progressReceiver);
			if (! sendRequest(request)) {
				if (DEBUG_LOADER)
				{
					Debug.print("failed to send request",DEBUG_LOADER);
					Thread.dumpStack();
				}
				download_failed = true;
				checkDownloadComplete();
				return;
			}
			requests_count++;
			if (DEBUG_LOADER) {
				Debug.print("requests_count is now " + requests_count, DEBUG_LOADER);
			}
		}
		file_requests.clear();

		// Only one response thread runs at a time; handleResponses clears this field when it
		// exits, so a later call can start a new one.
		if (downloadResponseThread == null)
		{
			//handle responses one by one as they come in
			downloadResponseThread = new Thread() {

				@Override
				public void run() {
					handleResponses();
				}

			};
			downloadResponseThread.start();
		}
	}
	
	/** Sets the HTTP headers that are expected by the web server. */
	public static void addHeadersToRequest(WebConnection.Request request) {
		// Headers are added only when an active device exists and opts in.
		Device device = Datastore.get_active_device();
		if (device != null && device.does_post_headers()) {
			request.headers.put("X-AUTOUR-APPLICATION-VERSION", Platform.getApplicationVersion());
			request.headers.put("X-AUTOUR-APPLICATION-REVISION", Platform.getApplicationRevision());
			request.headers.put("X-AUTOUR-DEVICE-UDID", Platform.getDeviceID());
			request.headers.put("X-AUTOUR-DEVICE-MODEL", Build.MANUFACTURER + " " + " " + Build.MODEL + " " + Build.BRAND);
			request.headers.put("X-AUTOUR-DEVICE-OS", Build.VERSION.RELEASE + " - " + Build.FINGERPRINT);
		}

	}
	
	/**
	 * webConnectionGroup must already exist; queueDownloads creates it before any send.
	 */
	private boolean sendRequest(WebConnection.Request request) {
		addHeadersToRequest(request);
		return webConnectionGroup.sendGroupedRequest(request);
	}

	/**
	 * Marking the set failed makes isDownloadComplete true, so checkDownloadComplete stops the
	 * connections and fires the completion listener.
	 */
	public synchronized void cancelDownloads() {
		if (!isDownloadComplete()) {
			download_failed = true;
			checkDownloadComplete();
		}
	}
	
	/**
	 * Runs on the response thread: it waits for a signal, drains progress and responses, then runs
	 * the completion check, which may send file requests that metadata responses have just queued.
	 */
	private void handleResponses() {
		while(!isDownloadComplete()) {
			notifier.block();
			while(true) {
				// Each response is one batch download or one file.
				updateProgress();
				WebConnection.Response resp = receiver.pop();
				
				if (resp == null) {
					break;
				}
				
				handleResponse(resp);
				
				synchronized(this) {
					// Decremented for failed responses too, so the count can reach zero and
					// completion is reached.
					requests_count--;
				}
			}
			checkDownloadComplete(); // consistency check once the mailbox is drained
		}
		// Clears the thread reference under the lock and requeues any work that arrived after the
		// loop's last check, so that work is not stranded without a thread.
		synchronized(this) {
			downloadResponseThread = null;
			if (!isDownloadComplete()) {
				queueDownloads();
			}
		}
	}

	/**
	 * Sums all pending deltas and notifies at most once per drain with the running totals.
	 */
	private void updateProgress() {
		boolean progressMade = false;
		while (true)
		{
			WebConnection.Progress p = progressReceiver.pop();
			if (p == null)
				break;
			download_progress += p.delta;
			progressMade = true;
		}
		// Read into a local, since completion on another path can null the field at any moment.
		IOnDownloadProgressListener listener = onDownloadProgressListener;
		if (progressMade && listener != null)
			listener.onDownloadProgress(download_progress, download_size);
	}
	
	/**
	 * A non-OK code marks the set failed, an empty body means the data went to a file, and a JSON
	 * body holds batch metadata.
	 */
	private void handleResponse(WebConnection.Response resp) {
		if (resp.code != WebConnection.OK) {
			Debug.print("Bad download.", DEBUG_LOADER);
			synchronized(this) {
				download_failed = true;
			}

			return;
		}

		if (resp.data == null || resp.data.length == 0) {
			Debug.print("Data saved to disk.", DEBUG_LOADER);
			return;
		}

		if (resp.getHeader("content-type").indexOf("application/json") > -1) {
			// This represents a JSON response from the batch metadata download.
			String json;
			try {
				// JSON is supposed to be utf8
				json = new String(resp.data);
			} catch (Exception ex) {
				Debug.error("Invalid json received (unparseable as utf-8)");
				return;
			}

			JSONArray encoded_objects = JSON.parseListOrNull(json);

			if (encoded_objects == null) {
				Debug.error("Invalid json received");
			} else {
				Debug.print("Unpacking downloaded objects...", DEBUG_LOADER);

				boolean success = true;

				// One transaction per batch: any exception rolls back every object in that batch
				// and marks the set failed.
				Datastore db = new Datastore();
				try {
					db.beginTransaction();

					// Each element is an array whose index 1 holds "result" and "object"; a put
					// that returns false stops the loop but leaves the transaction to commit.
					for (int i = 0; i < encoded_objects.length() && success; ++i) {

						JSONObject both = encoded_objects.getJSONArray(i).getJSONObject(1);

						String result = both.getString("result");
						if (result == null)
							result = "";

						// Throwing sends the batch to the catch block, which rolls it back.
						if (!result.equals("OK")) {
							throw new RuntimeException("object is not OK");
						}
						else
						{
							JSONObject encoded = both.getJSONObject("object");

							String type = encoded.getString("type");
							if (type == null)
								type = "";

							// The type decides the store call; any type other than map, annotation
							// or file goes to put_version.
							if (type.equals("map")) {
								SiteMap map = new SiteMap();
								map.prop_load(encoded);
								success &= db.put_map(map);
							} else if (type.equals("annotation")) {
								Annotation annotation = new Annotation();
								annotation.prop_load(encoded);
								success &= db.put_annotation(annotation);
							} else if (type.equals("file")) {
								FileVersion fileVersion = new FileVersion();
								fileVersion.prop_load(encoded);
								
								success &= db.put_file(fileVersion);
								
								// Removing the uid means a file request is made once per uid, with
								// the size from the metadata's "size" field; the request is sent
								// on the next queueDownloads pass.
								synchronized(this) {
									/* Enqueue the actual download.  We do it here because we need the
									 * length from the metadata json.
									 */
									if (delayed_file_uids.remove(fileVersion.uid)) {
										addFileRequest(fileVersion.uid, fileVersion.version_id, fileVersion.get_path(), encoded.getLong("size"));
									}
								}
							} else {
								success &= db.put_version(encoded);
							}
						}
					}

					db.commitTransaction();
				} catch (Exception e) {
					db.rollbackTransaction();
					Debug.error("Failed to store downloaded objects: " + e);
					success = false;
					synchronized(this) {
						download_failed = true;
					}
				} finally {
					db.finish();
				}

				Debug.print("done. success: " + success, DEBUG_LOADER);
			}
		}
	}

	@SuppressWarnings("unused")
	static class FileObjectRequest implements Comparable<FileObjectRequest> {
		public long uid;
		public long version_id;
		public String filename;
		
		public FileObjectRequest(long uid, long version_id, String filename)
		{
			this.uid = uid;
			this.version_id = version_id;
			this.filename = filename;
		}

		/**
		 * Orders by uid alone, ignoring version_id and filename.
		 */
		@Override public int compareTo(FileObjectRequest another) {
			return Long.signum(this.uid - another.uid);
		}

		/**
		 * Folds each long into an int with the usual high-xor-low step and combines them with 31.
		 */
		@Override public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + (int) (uid ^ (uid >>> 32));
			result = prime * result + (int) (version_id ^ (version_id >>> 32));
			return result;
		}

		@Override public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			FileObjectRequest other = (FileObjectRequest) obj;
			if (uid != other.uid)
				return false;
			if (version_id != other.version_id)
				return false;
			return true;
		}
		
	}
	
	@SuppressWarnings("unused")
	//for metadata only
	static class VersionedObjectRequest implements Comparable<VersionedObjectRequest> {
		public long uid;
		public long version_id;
		public boolean file_object;
		
		public VersionedObjectRequest(long uid, long version_id, boolean is_file)
		{
			this.uid = uid;
			this.version_id = version_id;
			this.file_object = is_file;
		}

		@Override
		public int compareTo(VersionedObjectRequest another) {
			// File objects sort first, so their metadata goes in the earliest batches and their
			// file requests can be queued sooner.
			if(this.file_object != another.file_object) {
				// sort files first
				return this.file_object ? -1 : 1;
			}
			return Long.signum(this.uid - another.uid);
		}

		@Override public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + (int) (uid ^ (uid >>> 32));
			result = prime * result + (int) (version_id ^ (version_id >>> 32));
			return result;
		}

		@Override public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			VersionedObjectRequest other = (VersionedObjectRequest) obj;
			if (uid != other.uid)
				return false;
			if (version_id != other.version_id)
				return false;
			return true;
		}
	}
}
