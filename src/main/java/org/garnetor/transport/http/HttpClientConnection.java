/*
 * Performs one outgoing HTTP request and exposes it as a Connection. The constructor opens an
 * HttpURLConnection for the endpoint and sets the method, caching and timeout. The inner Request
 * applies headers and streams the POST body, and the inner Response reads status, headers and
 * body. The Response calls request.close() before its first body read and before every header or
 * status lookup, so reading any part of the response sends the request if the caller has not
 * already closed it; Request.close returns at once after its first call.
 */
package org.garnetor.transport.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.garnetor.transport.Connection;
import org.garnetor.transport.InputMessage;
import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.URI;
import org.garnetor.transport.client.Endpoint;

/**
 * An outgoing HTTP exchange over {@link HttpURLConnection}. Its OutputMessage is the request:
 * headers until the first body byte, then the body; closing it sends the request and reads the
 * response status. Its InputMessage is the response: status code, headers and body (the error
 * body for a status of 400 or more).
 */
public class HttpClientConnection implements Connection {
    private final HttpURLConnection http;
    private final TransportMethod method;
    private final URI uri;
    private final Request request = new Request();
    private OutputMessage output = request;
    private InputMessage input = new Response();

    public HttpClientConnection(Endpoint endpoint, TransportMethod method, Map callContextData) throws IOException {
        this.method = method;
        uri = new URI(endpoint.toExternalForm());
        // openConnection does not connect yet, so the settings below can still be made before the
        // first output or response access.
        http = (HttpURLConnection) new URL(endpoint.toExternalForm()).openConnection();
        http.setRequestMethod(method.toString());
        http.setUseCaches(false);
        // Only POST enables output, which matches open(), since open() refuses a body for every
        // other method.
        if (method == TransportMethod.POST)
            http.setDoOutput(true);
        // The same value, when it is an Integer, is used both as the connect timeout and as the
        // read timeout; a value of any other type is ignored.
        Object timeout = callContextData == null ? null : callContextData.get("wasp.transport.connection.timeout");
        if (timeout instanceof Integer) {
            http.setConnectTimeout(((Integer) timeout).intValue());
            http.setReadTimeout(((Integer) timeout).intValue());
        }
    }

    public URI getURI() {
        return uri;
    }

    public OutputMessage getOutputMessage() {
        return output;
    }

    public void setOutputMessage(OutputMessage message) {
        output = message;
    }

    public InputMessage getInputMessage() {
        return input;
    }

    public void setInputMessage(InputMessage message) {
        input = message;
    }

    /** The request: headers, then body; close sends it. */
    class Request extends OutputMessage {
        private OutputStream body;
        private boolean closed;

        public void setStringHeader(String name, String value) {
            // Headers are applied only before the body stream is taken, since HttpURLConnection
            // throws IllegalStateException for request properties set after it has connected.
            if (body == null && !closed)
                http.setRequestProperty(name, value);
        }

        /** A request has no status; ignored. */
        public void setStatusCode(int code) {
        }

        private OutputStream open() throws IOException {
            if (closed)
                throw new IOException("Request already sent");
            if (method != TransportMethod.POST)
                throw new IOException(method + " request carries no body");
            // The body stream is fetched once and reused for every later write.
            if (body == null)
                body = http.getOutputStream();
            return body;
        }

        public void write(int b) throws IOException {
            open().write(b);
        }

        public void write(byte[] b, int off, int len) throws IOException {
            open().write(b, off, len);
        }

        public void flush() throws IOException {
            if (body != null)
                body.flush();
        }

        public void close() throws IOException {
            if (closed)
                return;
            // For POST the body stream is opened even when nothing was written, so an empty body
            // is still sent.
            if (method == TransportMethod.POST)
                open().close();
            closed = true;
            // getResponseCode sends the request and waits for the status line; closed is set just
            // before it, so later calls to close return at once even if this call throws.
            http.getResponseCode();
        }
    }

    /** The response: status, headers and body, read once the request is sent. */
    class Response extends InputMessage {
        private InputStream in;

        private InputStream stream() throws IOException {
            if (in == null) {
                request.close();
                in = http.getResponseCode() >= 400 ? http.getErrorStream() : http.getInputStream();
                if (in == null)
                    in = new ByteArrayInputStream(new byte[0]);
            }
            return in;
        }

        public int read() throws IOException {
            return stream().read();
        }

        public int read(byte[] b, int off, int len) throws IOException {
            return stream().read(b, off, len);
        }

        public int available() throws IOException {
            return stream().available();
        }

        public void close() throws IOException {
            stream().close();
        }

        public String getStringHeader(String name) {
            try {
                // Headers exist only once the request is sent, so a send failure is reported as a
                // missing header.
                request.close();
            } catch (IOException e) {
                return null;
            }
            return http.getHeaderField(name);
        }

        /** @return the response status, or -1 when no valid response came */
        public int getStatusCode() {
            try {
                request.close();
                return http.getResponseCode();
            } catch (IOException e) {
                return -1;
            }
        }
    }
}
