/*
 * Provides blocking HTTP helpers. The get, post, put and delete overloads build a URL from a
 * format string whose arguments are URI-encoded, and pass it to call. call opens an
 * HttpURLConnection, optionally writes a UTF-8 body, and wraps the status code, message and body
 * text in a Response. An IOException is logged and rethrown unchecked, and the connection is
 * disconnected on every path.
 */
package com.brisalio.util;

import android.net.Uri;

import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONObject;

public abstract class Services {
    public static class Response {
        public Response(int code, String message, String body) {
            this.code = code;
            this.message = message;
            this.body = body;
        }

        public int getCode() { return code; }
        public String getMessage() { return message; }
        public String getBody() { return body; }

        /**
         * Ranges are inclusive, so 204 counts as success, while a 304 matches none of the three
         * checks.
         */
        public boolean isSuccess() {
            return code >= 200 && code <= 299;
        }

        public boolean isClientError() {
            return code >= 400 && code <= 499;
        }

        public boolean isServerError() {
            return code >= 500 && code <= 599;
        }

        @Override public String toString() { return String.format("{Response: %d, message='%s', body='%s'}", code, message, body); }

        private int code;
        private String message;
        private String body;
    }

    public static Response get(String serviceURLFormat, Object ... serviceURLArguments) {
        return call("GET", getServiceURL(serviceURLFormat, serviceURLArguments), null, null);
    }

    public static Response post(String serviceURLFormat, Object ... serviceURLArguments) {
        return call("POST", getServiceURL(serviceURLFormat, serviceURLArguments), null, null);
    }

    public static Response put(String serviceURLFormat, Object ... serviceURLArguments) {
        return call("PUT", getServiceURL(serviceURLFormat, serviceURLArguments), null, null);
    }

    public static Response delete(String serviceURLFormat, Object ... serviceURLArguments) {
        return call("DELETE", getServiceURL(serviceURLFormat, serviceURLArguments), null, null);
    }

    /**
     * The JSON overloads send the object's string form as an application/json body. A GET takes
     * no body, so the GET overloads with content fail, with a ProtocolException as the cause.
     */
    public static Response get(@Nonnull JSONObject json, String serviceURLFormat, Object ... serviceURLArguments) {
        return get("application/json", json.toString(), serviceURLFormat, serviceURLArguments);
    }

    public static Response post(@Nonnull JSONObject json, String serviceURLFormat, Object ... serviceURLArguments) {
        return post("application/json", json.toString(), serviceURLFormat, serviceURLArguments);
    }

    public static Response put(@Nonnull JSONObject json, String serviceURLFormat, Object ... serviceURLArguments) {
        return put("application/json", json.toString(), serviceURLFormat, serviceURLArguments);
    }

    public static Response delete(@Nonnull JSONObject json, String serviceURLFormat, Object ... serviceURLArguments) {
        return delete("application/json", json.toString(), serviceURLFormat, serviceURLArguments);
    }

    public static Response get(String contentType, String content, String serviceURLFormat, Object ... serviceURLArguments) {
        return call("GET", getServiceURL(serviceURLFormat, serviceURLArguments), contentType, content);
    }

    public static Response post(String contentType, String content, String serviceURLFormat, Object ... serviceURLArguments) {
        return call("POST", getServiceURL(serviceURLFormat, serviceURLArguments), contentType, content);
    }

    public static Response put(String contentType, String content, String serviceURLFormat, Object ... serviceURLArguments) {
        return call("PUT", getServiceURL(serviceURLFormat, serviceURLArguments), contentType, content);
    }

    public static Response delete(String contentType, String content, String serviceURLFormat, Object ... serviceURLArguments) {
        return call("DELETE", getServiceURL(serviceURLFormat, serviceURLArguments), contentType, content);
    }

    /**
     * Only the arguments are encoded, not the format string. Null becomes "", and Uri.encode turns
     * "a b/c" into "a%20b%2Fc", so an argument cannot add path separators or query delimiters.
     */
    private static String getServiceURL(String serviceURLFormat, Object ... serviceURLArguments) {
        return String.format(serviceURLFormat,
                Lists.transform(ImmutableList.copyOf(serviceURLArguments),
                        new Function<Object, Object>() {
                            @Override @Nullable public String apply(@Nullable Object obj) { return obj == null ? "" : Uri.encode(obj.toString()); }
                        }).toArray());
    }

    public static Response call(String method, String serviceURL, @Nullable String contentType, @Nullable String content) {
        HttpURLConnection connection = null;
        try {
            // The cast assumes an http or https URL.
            connection = (HttpURLConnection) new URL(serviceURL).openConnection();
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod(method);
            connection.setAllowUserInteraction(false);
            // Redirects are followed, and caching is off so each call reaches the server.
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("User-Agent", "Tristan Android");

            // Only null means no body; an empty string still sends a zero-length body with the
            // content headers.
            if (content != null) {
                // HttpURLConnection would send a GET with a body as a POST, so it is refused.
                if ("GET".equals(method)) {
                    throw new ProtocolException("GET does not take a body");
                }

                // Encode up front so the exact byte length is known for fixed-length streaming.
                ByteBuffer data = CHARSET_ENCODER.charset().newEncoder().encode(CharBuffer.wrap(content));

                // This is a byte count, not a character count: "é" is one char but two UTF-8
                // bytes. Fixed-length streaming requires exactly this many bytes to be written.
                final int length = data.remaining();
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(length);
                connection.setRequestProperty("Charset", CHARSET_ENCODER.charset().name());

                if(contentType != null) {
                    connection.setRequestProperty("Content-Type", contentType);
                }

                // A fresh encoder is made per call above, because the shared static encoder only
                // supplies its charset and is never used to encode.
                WritableByteChannel content_stream = Channels.newChannel(connection.getOutputStream());
                content_stream.write(data);

                // The first getResponseCode call sends the request and reads the status. Later
                // calls, including the one below, return the same cached values.
                Debug.print("Called: " + method + " on " + serviceURL + " with " + length + "b of " + contentType + " => " + connection.getResponseCode() + ": " + connection.getResponseMessage());

            } else {
                Debug.print("Called: " + method + " on " + serviceURL + " without content => " + connection.getResponseCode() + ": " + connection.getResponseMessage());
            }

            int code = connection.getResponseCode();
            // For status 400 and above the body comes from the error stream. That stream can be
            // null, and then the body is "".
            InputStream stream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            // The decoder keeps the default REPORT action, so a body that is not valid UTF-8
            // throws MalformedInputException, which the catch below handles.
            Reader content_stream = stream == null ? null : new InputStreamReader(stream, CHARSET_DECODER.charset().newDecoder());
            return new Response(code, connection.getResponseMessage(), content_stream == null ? "" : CharStreams.toString(content_stream));

        } catch(IOException ex) {
            Debug.error("Called: " + method + " on " + serviceURL + " => " + ex.toString());
            // Throwables.propagate wraps the checked IOException in a RuntimeException, so callers
            // do not declare it.
            throw Throwables.propagate(ex);

        } finally {
            if(connection != null) {
                // The body has already been read into a String before this runs.
                connection.disconnect();
            }
        }
    }

    /**
     * Shared only as sources of the charset; per-call encoders and decoders are created from it.
     */
    private static final CharsetEncoder CHARSET_ENCODER = Charsets.UTF_8.newEncoder();
    private static final CharsetDecoder CHARSET_DECODER = Charsets.UTF_8.newDecoder();
}
