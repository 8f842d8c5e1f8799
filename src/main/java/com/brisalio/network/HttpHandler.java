/*
 * Serves one request per connection. handleConnection reads the request line and headers byte by
 * byte as ISO-8859-1 and skips any Content-Length body. It then passes the request target to the
 * subclass's serve() and sends the Result it returns. Result builds the status line and headers
 * and adds Connection: close, then has its subclass write the body. The HandlerInterface methods
 * for managing handlers are left to subclasses.
 */
package com.brisalio.network;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads one HTTP request from a connection, has serve() answer its URI (path and query as sent)
 * and writes the Result back. The connection is closed after the answer, which ends the body.
 */
public abstract class HttpHandler implements HandlerInterface {

    /**
     * Headers keep the order they were added in. Adding a name twice keeps the last value at the
     * first position, and a header whose value is null is left out.
     */
    public static abstract class Result {
        private final String status;
        private final Map<String, String> headers = new LinkedHashMap<String, String>();

        public Result(String status) {
            this.status = status;
        }

        protected void addResponseHeader(String name, String value) {
            headers.put(name, value);
        }

        protected abstract void addHeaders();

        protected abstract void writeBody(OutputStream os);

        void send(OutputStream os) throws IOException {
            // addHeaders runs inside send, so the headers are filled only when the answer is
            // written.
            addHeaders();
            StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append("\r\n");
            for (Map.Entry<String, String> e : headers.entrySet()) {
                if (e.getValue() != null) {
                    head.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
                }
            }
            // Connection: close always comes last, and the blank line ends the head.
            head.append("Connection: close\r\n\r\n");
            // The head goes out as ISO-8859-1, so characters outside Latin-1 are sent as '?'.
            os.write(head.toString().getBytes("ISO-8859-1"));
            writeBody(os);
            os.flush();
        }
    }

    protected abstract Result serve(String uri);

    public void handleConnection(Socket client) throws IOException {
        InputStream in = new BufferedInputStream(client.getInputStream());
        String requestLine = readLine(in);
        // A connection that closes before sending anything gets no answer.
        if (requestLine == null) {
            return;
        }
        // The headers are read to their end, and a body is skipped, so the client has sent all
        // it has before the answer and the close.
        long bodyLength = 0;
        String line;
        while ((line = readLine(in)) != null && line.length() > 0) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                // The last Content-Length line wins; a value that is not a number throws
                // NumberFormatException out of handleConnection.
                bodyLength = Long.parseLong(line.substring(colon + 1).trim());
            }
        }
        while (bodyLength > 0) {
            // skip may return less than asked, so the loop runs until the body is used up or the
            // stream yields nothing.
            long skipped = in.skip(bodyLength);
            if (skipped <= 0) {
                break;
            }
            bodyLength -= skipped;
        }

        OutputStream os = client.getOutputStream();
        // For example, "GET /a/b?x=1 HTTP/1.1" gives parts[1] = "/a/b?x=1".
        String[] parts = requestLine.split(" ");
        if (parts.length < 2) {
            // With no target in the request line, serve() is not called and a bare 400 is sent.
            os.write("HTTP/1.1 400 Bad Request\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
            os.flush();
            return;
        }
        serve(parts[1]).send(os);
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        // A line ends at LF, any CR in it is dropped, and each byte becomes one character.
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        // The result is null only at end of stream with nothing read; a last line with no LF is
        // still returned.
        if (c == -1 && line.size() == 0) {
            return null;
        }
        return line.toString("ISO-8859-1");
    }
}
