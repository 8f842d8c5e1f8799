/*
 * Serves stored files to a local web server by looking up the URL as a file key in the Datastore.
 * A file already on disk is returned at once; otherwise the calling thread sends a blob download,
 * blocks until a response arrives, and then serves the file if it now exists or returns 404.
 * Content-type comes from the extension of the stored file name through WebServer.ctmap, falling
 * back to "unknown/unknown".
 */
package com.brisalio.network;

import com.brisalio.autour.Hosts;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.FileVersion;
import com.brisalio.threading.Mailbox;
import com.brisalio.threading.Notifier;
import com.brisalio.util.Debug;
import com.brisalio.util.Platform;

import java.io.File;
import java.net.HttpURLConnection;

public class FileRequestServerDelegate implements TristanWebServer.Delegate {

	@Override
	public void start() {
		// Nothing needed.
	}

	@Override
	public void stop() {
		// Nothing needed.
	}

	@Override
	public TristanHttpResponse fetch(String url) {
		TristanHttpResponse response = new TristanHttpResponse();

		Debug.print("Handling: " + url);
		
		// The URL is used directly as the file lookup key. An unknown file returns a 404.
		FileVersion fileVersion = Datastore.get_file(url);

		if (fileVersion == null) {
			response.status = HttpURLConnection.HTTP_NOT_FOUND;
		}
		else {
            String path = fileVersion.get_path();

            // Any exception while opening the local file is only logged, and the method falls
            // through to a fresh download.
            try {
                File file = com.brisalio.util.Platform.getFile(path);
				if (file.exists()) {
					response.body = file;

					String contentType = "unknown/unknown";
					// The extension comes from the stored file name, not from the URL.
					int pos = fileVersion.name.lastIndexOf(".");
					if (pos > -1 && WebServer.ctmap.get(fileVersion.name.substring(pos)) != null) {
						contentType = WebServer.ctmap.get(fileVersion.name.substring(pos));
					}
					response.headers.put("Content-type", contentType);

					Debug.print("request: " + url + " handled");
					return response;
				}
			} catch (Exception e) {
                Debug.error("error loading: " + fileVersion.name + ": " + e);
            }

            // A private notifier and mailbox for this one request, so only its own response wakes
            // the thread.
            Notifier notifier = new Notifier();
            Mailbox<WebConnection.Response> receiver = new Mailbox<WebConnection.Response>(1, notifier);
            WebConnection.Request request = new WebConnection.Request(receiver, Hosts.address_for_blob(fileVersion.uid, fileVersion.version_id));
            // Setting filename makes the downloaded body save to the file's path.
            request.filename = path;
            // A send that cannot start throws instead of returning 404.
            if (! WebConnectionManager.sendRequest(request)) {
                throw new RuntimeException("Error downloading file");
            }
            
            // Blocks until any response arrives; its code is not checked, and the existence test
            // below decides the result.
            while (true) {
                notifier.block();
                WebConnection.Response resp = receiver.pop();
                if(resp != null) {
                    break;
                }
            }

            if (Platform.fileExists(path)) {
    			response.body = com.brisalio.util.Platform.getFile(path);

                String contentType = "unknown/unknown";
    			int pos = fileVersion.name.lastIndexOf(".");
    			if (pos > -1 && WebServer.ctmap.get(fileVersion.name.substring(pos)) != null) {
    				contentType = WebServer.ctmap.get(fileVersion.name.substring(pos));
    			}
    			response.headers.put("Content-type", contentType);
            } else {
                response.status = HttpURLConnection.HTTP_NOT_FOUND;
            }
		}
		
		return response;
	}
}
