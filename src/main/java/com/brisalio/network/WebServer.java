/*
 * Runs a TristanWebServer on the given port with one catch-all route. The route wraps the app's
 * delegate, so an unknown path gets a 404 response instead of null. The server's start and stop
 * also start and stop that delegate. ctmap is a shared lookup of content types for building
 * responses.
 */
package com.brisalio.network;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's local web server: a TristanWebServer that hands every request URI, less its leading
 * "/", to one delegate. A delegate's null response is answered as 404 Not Found.
 */
public class WebServer extends TristanWebServer {

    public static interface Delegate extends TristanWebServer.Delegate {
    }

    /** MIME type by file extension, the extension with its dot (".png"). */
    public static final Map<String, String> ctmap = new HashMap<String, String>();
    static {
        // The entries are extension and type pairs, read two at a time. Keys are lowercase, so a
        // lookup must give the extension in lowercase to match.
        String[] types = {
            ".html", "text/html", ".htm", "text/html", ".css", "text/css", ".js", "application/javascript",
            ".json", "application/json", ".xml", "text/xml", ".txt", "text/plain", ".csv", "text/csv",
            ".png", "image/png", ".jpg", "image/jpeg", ".jpeg", "image/jpeg", ".gif", "image/gif",
            ".svg", "image/svg+xml", ".ico", "image/x-icon", ".webp", "image/webp",
            ".mp3", "audio/mpeg", ".m4a", "audio/mp4", ".wav", "audio/wav", ".ogg", "audio/ogg",
            ".mp4", "video/mp4", ".m4v", "video/mp4", ".mov", "video/quicktime", ".webm", "video/webm",
            ".pdf", "application/pdf", ".zip", "application/zip",
            ".ttf", "font/ttf", ".otf", "font/otf", ".woff", "font/woff", ".woff2", "font/woff2",
        };
        for (int i = 0; i < types.length; i += 2) {
            ctmap.put(types[i], types[i + 1]);
        }
    }

    private final Delegate delegate;

    public WebServer(final Delegate delegate, int port) {
        super(port);
        this.delegate = delegate;
        // Every URI that starts with "/" matches this pattern, so this route takes every request.
        addDelegateWithURIPattern("^/(.*)$", new TristanWebServer.Delegate() {
            public TristanHttpResponse fetch(String path) {
                TristanHttpResponse response = delegate.fetch(path);
                if (response == null) {
                    // The substitute response has no body and no headers, only status 404.
                    response = new TristanHttpResponse();
                    response.status = 404;
                }
                return response;
            }
            public void start() {
                delegate.start();
            }
            public void stop() {
                delegate.stop();
            }
        });
    }

    /**
     * Both methods are synchronized, so a start and a stop of the same server do not interleave.
     */
    @Override
    public synchronized boolean start() {
        // The delegate starts before the server does and stops only after it, so the delegate's
        // running time brackets the server's.
        delegate.start();
        return super.start();
    }

    @Override
    public synchronized void stop() {
        super.stop();
        delegate.stop();
    }
}
