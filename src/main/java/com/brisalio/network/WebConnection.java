package com.brisalio.network;

import com.brisalio.threading.Flag;
import com.brisalio.threading.Mailbox;
import com.brisalio.threading.Notifier;
import com.brisalio.util.Debug;
import com.brisalio.util.Platform;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One worker thread that drains a request mailbox. Several instances may share the same notifier
 * and mailbox, and each request is handled by whichever worker pops it.
 */
public class WebConnection implements Runnable { 
	private static final boolean DEBUG_WEBCONNECTION = false; 

	public static enum ConnectionStatus {
		SUCCESS, /* < It's all good. */
		CANCELLED, /* < The request was cancelled. */
		CONNECTION_ERROR, /* < Could not even connect to the server. */
		IO_ERROR, /* < Some basic reading-or-writing error happened. */
		CORRUPT_DATA, /* < Something was off about the transferred data. */
		INVALID_RESPONSE
	};

	/**
	 * Used as the HTTP code when no response was obtained, and as the total when the size is
	 * unknown.
	 */
	public static final int NOT_APPLICABLE = -1;

	/** Internal use */
	public static final int NOT_MODIFIED = 304;

	/** Internal use */
	public static final int SERVER_ERROR = 500;

	/** Internal use */
	public static final int OK = 200;

	/** Internal use */
	public static final int NOT_FOUND = 404;

	/** Internal use */
	public static final int CONFLICT = 409;

	/** Internal use */
	public static final int BAD_REQUEST = 400;

	public static enum RequestPriority { PRIORITY_LOW, PRIORITY_HIGH }; 

	/** At the time of communication, the amount of data downloaded or requested (in bytes). */
	public static class Progress {
		public int delta; /* < Amount of data transmitted in the latest I/O buffer (in bytes). */
		public int current; /* < Current amount transmitted total (in bytes). */
		public int total; /* < Total transmission size (in bytes). */

		/** Contructs a Progress object.
		 * 
		 * @param [in] delta Amount of data transmitted in the latest I/O buffer (in bytes).
		 * @param [in] current Total bytes transmitted so far in this request.
		 * @param [in] total Total bytes to transmit in this request. */
		public Progress(int delta, int current, int total) {
			this.delta = delta;
			this.current = current;
			this.total = total;
		}

		/** Returns the most recent delta.
		 * 
		 * @return Number of bytes transmitted in the most recent read or write (delta). */
		public int getDelta() { return delta; }
		/** Returns the current number of the bytes transmitted thus far.
		 * 
		 * The return value will normally be higher than that returned from getDelta().  Note that
		 * getCurrent() - getDelta() is the number known from the previous update.
		 * 
		 * @return Current total of bytes transmitted. */
		public int getCurrent() { return current; }
		/** Returns the total number of bytes to be transmitted.
		 * 
		 * @return Total number of bytes to be transmitted, or -1 if this is not known. */
		public int getTotal() { return total; }
	}

	public static class Request {
		public String address;
		public String filename;
		public Mailbox<Response> receiver;
		public Mailbox<Progress> progressReceiver;
		public byte [] post;
		public Map<String,String> headers;

		public String getFilename() { return filename; }
		public Mailbox<Progress> getProgressReceiver() { return progressReceiver; }
		public Mailbox<Response> getReceiver() { return receiver; }
		public Map<String,String> getHeaders() { return headers; }
		public String getHeader(String key) { return headers.get(key); }
		public byte [] getPost() { return post; }
		public String getAddress() { return address; }

		public void setFilename(String f) { filename = f; }
		public void setProgressReceiver(Mailbox<Progress> progressReceiver) { this.progressReceiver = progressReceiver; }
		public void setHeader(String key, String value) { headers.put(key, value); }
		public void setPost(byte [] p) { post = p; }
		public void setAddress(String a) { address = a; }

		public Request(Mailbox<Response> receiver, String address) {
			this.receiver = receiver;
			this.address = address;
			post = new byte [] {};
			headers = new HashMap<String,String>();
		}
	}

	public static class Response {
		public Request request;
		public byte [] data;
		public int code; // HTTP code
		public int size;
		public ConnectionStatus result;
		public String contentEncoding;
		public Map<String,String> headers;

		public int getCode() { return code; }
		public ConnectionStatus getResult() { return result; }
		public byte [] getData() { return data; }
		public Request getRequest() { return request; }
		public String getHeader(String key) {
			String header = headers.get(key.toLowerCase());
			if (header == null) {
				header = "";
			}
			return header;
		}
		public int getSize() { return size; }

		public void setData(byte [] data) { this.data = data; }

		public Response(Request request, ConnectionStatus result, int code) {
			this.request = request;
			this.code = code;
			this.result = result;
			headers = new HashMap<String,String> ();
		}
	}

	int last_progress_current_pos;
	boolean zstream_active;

	/** A collection of basic Requests. */
	Mailbox<Request> requests;

	/** Since we're threaded, this is needed for timely wake-up. */
	Notifier notifier;
	/** Set when the connection thread should exit. */
	Flag exit;
	/** The actual thread, for Thread.join(). */
	Thread thread; /* < Master thread for HTTP. */

	/** Construct a new connection. */
	public WebConnection(Notifier notifier, Mailbox<Request> requests) {
		this.notifier = notifier;
		this.requests = requests;

		// The exit flag is tied to the same notifier the thread blocks on.
		exit = new Flag(notifier);
		thread = new Thread(this, "webconnection");
		thread.start(); // isAlive()==true after this call.
	}

	/** Signals the connection thread to exit. */
	public void close() {
		// Does not join the thread. It exits only after its current drain round.
		exit.set(true);
	}

    /**
     * For example, ["a", "b"] joined with " " gives "a b". An empty collection gives "".
     */
    private static String join(Collection<String> s, String delimiter) {
        StringBuilder buffer = new StringBuilder();
        Iterator<String> iter = s.iterator();
        while (iter.hasNext()) {
            buffer.append(iter.next());
            if (iter.hasNext()) {
                buffer.append(delimiter);
            }
        }
        return buffer.toString();
    }

	/** Performs the request for downloading and reading the given URL and pushes
	 * the Response to the request's receiver.
	 * 
	 * @param request The Request object that defines the URL to load. */
	public static void doRequest(Request request) {
		// This is a JVM-wide system property. It disables keep-alive for every HttpURLConnection
		// in the process, not only this one.
		System.setProperty("http.keepAlive", "false");
		// Every path that reaches the push below overwrites this result with SUCCESS or IO_ERROR.
		Response response = new Response(request, ConnectionStatus.CONNECTION_ERROR, NOT_APPLICABLE);
		boolean tofile = false;
		String filename = "";
		String filename_tmp = null;
		OutputStream out = null;
		InputStream in = null;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection)new URL(request.address).openConnection();
			connection.setUseCaches(false);
			connection.setDoInput(true);

			if (request.headers.containsKey("Accept-Encoding")) {
				boolean read_gzip = ("gzip".equals(request.headers.get("Accept-Encoding")));
			}
			// Any caller value is replaced by an empty one, and the change remains in
			// request.headers after the call.
			request.headers.put("Accept-Encoding", "");

			for (Map.Entry<String, String> e : request.headers.entrySet()) {
				connection.setRequestProperty(e.getKey(), e.getValue());
			}

            // Set after the caller's headers, so it overrides any User-Agent the caller supplied.
            connection.setRequestProperty("User-Agent","Example Android");

			filename = request.getFilename();
			tofile = (filename != null) && !("".equals(filename));

			Debug.print("sending http request to " + request.address + (tofile ? " to file: " + request.getFilename() : ""), DEBUG_WEBCONNECTION);

			// A body is sent only when post is non-empty. Fixed-length streaming sends exactly
			// post.length bytes without buffering them first.
			if (request.post != null && request.post.length > 0) {
				connection.setDoOutput(true);
				connection.setFixedLengthStreamingMode(request.post.length);
				OutputStream post = connection.getOutputStream();
				post.write(request.post);
				post.flush();
			}

			// SUCCESS only means an HTTP exchange took place. A 404, for example, arrives as
			// SUCCESS with code 404.
			response.result = ConnectionStatus.SUCCESS;
			response.code = connection.getResponseCode();
			response.contentEncoding = connection.getContentEncoding();

			// The body is read only for 200. Other codes, including 304, leave data null and size
			// 0.
			if (response.code == OK) {
				ByteArrayOutputStream bout = null;

				if (tofile) {
					// For example, "a.bin" on thread 17 gives "a.bin.tmp.17". Concurrent downloads
					// of the same file therefore do not share a temp file, and the final name
					// appears only after the rename below.
					filename_tmp = filename + ".tmp." + Thread.currentThread().getId();
					out = new BufferedOutputStream(Platform.openFileOutput(filename_tmp), 8 * 1024);
				} else {
					bout = new ByteArrayOutputStream(1024);
                    out = bout;
				}

				in = new BufferedInputStream(connection.getInputStream(), 8 * 1024); 
				int current = 0;
				byte [] buffer = new byte [8 * 1024]; 
				while (true) {
					int read = in.read(buffer); 
					if (read == -1) {
						break; 
					}
					out.write(buffer, 0, read); 
					current += read; 
 
					// The total is always NOT_APPLICABLE; the content length is not consulted.
					if (request.getProgressReceiver() != null)
						request.getProgressReceiver().push(new Progress(read, current, NOT_APPLICABLE)); 
				} 
				in.close();
				in = null;
				// Write this value before closing file, thus before other
				// threads could look for it.
				response.size = current;
				if (!tofile) {
					// For file downloads, data stays null and only size records the byte count.
					response.setData(bout.toByteArray());
				}

				out.close();
				out = null;
				
				if (tofile) {
					File temporary_file = Platform.getFile(filename_tmp);
					File regular_file = Platform.getFile(filename);
					temporary_file.renameTo(regular_file);
				}
			}
			// Headers are collected for every status. The status line appears under a null key and
			// is skipped. Keys are lowercased to match the lookup in Response.getHeader, and
			// multiple values are joined with a space.
			for (Map.Entry<String, List<String>> e: connection.getHeaderFields().entrySet()) {
				String key = e.getKey();
				String value = join(e.getValue(), " ");
				if (key != null) {
					response.headers.put(key.toLowerCase(), value);
				}
			}

			connection.disconnect();

		} catch (Exception e) {
			// Any exception gives IO_ERROR with code -1. A partly written temp file is deleted.
			response.result = ConnectionStatus.IO_ERROR;
			response.code = NOT_APPLICABLE; 
			System.err.println("ERROR making web request: " + e);
			e.printStackTrace();
			if (in != null) {
				try {
					in.close();
				} catch (IOException ie) { }
			}
			if (connection != null) {
				connection.disconnect();
			}
			if (out != null) {
				try { 
					out.close();
				} catch (IOException ie) {
					ie.printStackTrace();
				}
				if (filename_tmp != null) {
					File temporary_file = Platform.getFile(filename_tmp); 
					temporary_file.delete();
				}
			}
 		}

		Debug.print("received response " + response.code + " size " + response.size + " headers " + response.headers, DEBUG_WEBCONNECTION);

		if (tofile) {
			Debug.print("file saved in " + filename, DEBUG_WEBCONNECTION);
		}

		boolean pushed = request.getReceiver().push(response); 

		if (!pushed) {
			// In run(), this exception is caught and ends the current drain round. Requests still
			// queued wait for the next wake-up.
			throw new RuntimeException("receiver full"); 
		}
	}

	/**
	 * Blocks until notified, then pops requests until the mailbox is empty. The exit flag is
	 * checked only between rounds.
	 */
	public void run() {
		while (!exit.get()) {
			notifier.block();

			try {
				while (true) {
					Request request = requests.pop();
					if (request == null) {
						break;
					} 
					doRequest(request);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Debug.print("[WebConnection#run()]: exiting...", DEBUG_WEBCONNECTION);
	}

}
