/*
 * Builds a multipart/form-data request body from named HttpEntity parts, with an optional filename
 * per part. Callers add parts with putEntity, and the HTTP client then takes the boundary from
 * getContentType and streams the body with writeTo. The body is write-only: reading methods throw,
 * the length is unknown (-1), and it reports itself chunked and not repeatable.
 */
package com.brisalio.share;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.SecureRandom;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

/**
 * A minimal substitute for HttpComponents' MultipartEntity, writing multipart/form-data.
 */
public class MultipartEntity implements HttpEntity {
    /**
     * One part per name; putting the same name again replaces the entity, and putEntity without a
     * filename leaves any earlier filename for that name in place.
     */
    Map<String, HttpEntity> name_to_entity;
    Map<String, String> name_to_filename;
    /**
     * 32 random bytes written as 64 hex characters, so the boundary is unlikely to occur inside
     * any part.
     */
    String boundary;

    public MultipartEntity() {
        name_to_entity = new HashMap<String,HttpEntity>();
        name_to_filename = new HashMap<String,String>();

        SecureRandom random = new SecureRandom();
        byte[] boundaryBytes = new byte[32];
        random.nextBytes(boundaryBytes);

        StringBuilder sb = new StringBuilder(boundaryBytes.length * 2);
        Formatter formatter = new Formatter(sb);
        for (byte b : boundaryBytes)
            formatter.format("%02x", b);
        boundary = sb.toString();
    }

    public void putEntity(String name, HttpEntity entity) {
        name_to_entity.put(name, entity);
    }

    public void putEntity(String name, HttpEntity entity, String filename) {
        name_to_entity.put(name, entity);
        name_to_filename.put(name, filename);
    }

    public boolean isEmpty() {
        return name_to_entity.isEmpty();
    }

    public InputStream getContent() throws IOException, IllegalStateException {
        throw new IllegalStateException("Not for reading");
    }

    public long getContentLength() {
        return -1;
    }

    public boolean isRepeatable() {
        return false;
    }

    public boolean isStreaming() {
        return false;
    }

    public void writeTo(OutputStream outstream) throws IOException {
        OutputStreamWriter writer = new OutputStreamWriter(outstream, "UTF-8");
        // Parts are written in HashMap iteration order, which need not match the order they were
        // added.
        for (Map.Entry<String,HttpEntity> entry : name_to_entity.entrySet()) {
            // Boundary before each part.
            writer.write("--" + boundary + "\r\n");

            Header content_type = entry.getValue().getContentType();
            if (content_type != null)
                writer.write(content_type.toString() + "\r\n");
            Header content_encoding = entry.getValue().getContentEncoding();
            if (content_encoding != null)
                writer.write(content_encoding.toString() + "\r\n");

            String filename = name_to_filename.get(entry.getKey());
            if (filename != null)
                writer.write("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\"" + filename + "\"\r\n");
            else
                writer.write("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n");

            writer.write("\r\n");
            // Flushing before the entity writes straight to outstream keeps the buffered headers
            // ahead of its raw bytes.
            writer.flush();
            entry.getValue().writeTo(outstream);

            // The CRLF ends the part body before the next boundary line.
            writer.write("\r\n");
        }

        // Final boundary
        writer.write("--" + boundary + "--\r\n");
        writer.flush();
    }

    public void consumeContent() throws IOException {
        throw new IOException("Not for reading");
    }

    public Header getContentEncoding() {
        return null;
    }

    public Header getContentType() {
        return new BasicHeader("Content-Type", "multipart/form-data;boundary=" + boundary);
    }

    public boolean isChunked() {
        return true;
    }
}
