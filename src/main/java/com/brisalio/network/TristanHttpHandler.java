/*
 * Routes each HTTP request to a registered delegate by matching its URI against regular-expression
 * patterns, then turns the delegate's response into a result that writes a status line, headers
 * and body. Handlers are kept in a concurrent map from pattern text to delegate, and compiled
 * patterns are cached per pattern text so each regex is compiled once. serve() finds a matching
 * pattern and passes the delegate the first capture group, or the whole URI if the pattern has no
 * group. If no pattern matches, a default-constructed response is sent.
 */
package com.brisalio.network;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TristanHttpHandler extends HttpHandler {
    private static final boolean DEBUG = false;
    private ConcurrentHashMap<String,TristanWebServer.Delegate> handlers = new ConcurrentHashMap<String,TristanWebServer.Delegate>();
    private Map<String,Pattern> match_patterns = new HashMap<String, Pattern>();

    @Override
    public void addHandler(String pattern, TristanWebServer.Delegate delegate) {
        handlers.put(pattern, delegate);
    }

    @Override
    public void removeHandler(TristanWebServer.Delegate delegate) {
        // One delegate may be registered under several patterns, so every key is visited and
        // removed only where it maps to this delegate; ConcurrentHashMap allows removal while its
        // key set is being iterated.
        if (handlers.containsValue(delegate)) {
            for (String pattern : handlers.keySet()) {
                handlers.remove(pattern, delegate);
            }
        } else {
            return;
        }
    }

    @Override
    public void clearHandlers() {
        handlers.clear();
    }

    @Override
    public int handlerCount() { return handlers.size(); }

    /**
     * Only 200, 301, 302, 400 and 404 get their own status text; any other code, such as 304 or
     * 500, becomes "500 Internal Server Error".
     */
    private static String resultCodeToString(int code) {
        String result = "500 Internal Server Error";
        switch (code) {
            case 200: result = "200 OK"; break;
            case 301: result = "301 Moved Permanently"; break;
            case 302: result = "302 Found"; break;
            case 400: result = "400 Bad Request"; break;
            case 404: result = "404 Not Found"; break;
        }
        return result;
    }

    /**
     * Uses find(), so an unanchored pattern can match anywhere in the URI. On success, matches
     * holds group 0 (the whole match) followed by each capture group. For example, "^/tiles/(.*)$"
     * against "/tiles/a/b.png" gives ["/tiles/a/b.png", "a/b.png"]; a group that did not take part
     * in the match adds null.
     */
    private boolean match(String str, String pattern, List<String> matches) {
        matches.clear();
        Pattern p = match_patterns.get(pattern);
        if (p == null) {
            p = Pattern.compile(pattern);
            match_patterns.put(pattern, p);
        }

        Matcher m = p.matcher(str);
        if (m.find()) {
            for (int i = 0; i <= m.groupCount(); i++) {
                matches.add(m.group(i));
            }
            return true;
        }
        return false;
    }

    @Override
    protected HttpHandler.Result serve(String uri) {
        TristanWebServer.Delegate delegate = null;
        List<String> matches = new ArrayList<String>();

        // The first pattern that matches wins, in the map's iteration order rather than the order
        // of addHandler calls, so overlapping patterns should not be registered.
        for (String pattern : handlers.keySet()) {
            if (match(uri, pattern, matches)) {
                delegate = handlers.get(pattern);
                // the first capture group is the path handed to the delegate
                if (matches.size() >= 2)
                    uri = matches.get(1);
                break;
            }
        }

        TristanHttpResponse response;
        if (delegate != null) {
            response = delegate.fetch(uri);
        } else {
            response = new TristanHttpResponse();
        }

        return new Result(resultCodeToString(response.status)) {
            @Override
            protected void writeBody(OutputStream os) {
                try {
                    // A File is opened by its absolute path and then streamed like an InputStream.
                    // A byte array is written in one call. Any other body type writes nothing.
                    if (response.body instanceof File || response.body instanceof InputStream) {
                        InputStream is;
                        if (response.body instanceof File) {
                            File file = (File) response.body;
                            is = new FileInputStream(file.getAbsolutePath());
                        } else {
                            is = (InputStream) response.body;
                        }
                        try {
                            byte [] buf = new byte [1024];
                            while (true) {
                                int n = is.read(buf);
                                // read(byte[]) with a non-empty buffer blocks until data arrives,
                                // so only -1 at end of stream reaches this exit.
                                if (n <= 0) {
                                    return;
                                }
                                os.write(buf, 0, n);
                            }
                        } catch (SocketException e) {
                            e.printStackTrace();
                            return;
                        } finally {
                            // The stream is closed even when the delegate supplied it, so an
                            // InputStream body can be served only once.
                            is.close();
                        }
                    } else if (response.body instanceof byte [])
                        os.write((byte[]) response.body);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void addHeaders() {
                for (Map.Entry<String, String> e : response.headers.entrySet()) {
                    addResponseHeader(e.getKey(), e.getValue());
                }
            }
        };
    }
}
