/*
 * Serves the app's bundled assets to a local web server: the URL is percent-decoded and opened as
 * an asset path, and the Content-type header comes from the URL's extension through
 * WebServer.ctmap, with "unknown/unknown" as the fallback. Any IOException while opening yields a
 * 404 with no body.
 */
package com.brisalio.network;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

public class AssetRequestServerDelegate implements TristanWebServer.Delegate {
	private AssetManager assets;

	public AssetRequestServerDelegate(Context context) {
		assets = context.getAssets();
	}

	@Override
	public void start() {
		// Nothing needed
	}

	@Override
	public void stop() {
		// Nothing needed
	}

	@Override
	public TristanHttpResponse fetch(String url) {
		TristanHttpResponse response = new TristanHttpResponse();

		Log.i("http", "Handling: " + url);

		try {
			// Decoding lets an encoded name such as "a%20b.png" open the asset "a b.png".
			response.body = assets.open(Uri.decode(url));
		} catch (IOException e) {
			response.body = null;
		}

		if (response.body != null) {
			String contentType = "unknown/unknown";
			// The extension lookup uses the raw, undecoded URL, and the key it looks up includes
			// the dot.
			int pos = url.lastIndexOf(".");
			if (pos > -1 && WebServer.ctmap.get(url.substring(pos)) != null)
				contentType = WebServer.ctmap.get(url.substring(pos));
			response.headers.put("Content-type", contentType);
		} else {
			response.status = HttpURLConnection.HTTP_NOT_FOUND;
		}

		return response;
	}
}
