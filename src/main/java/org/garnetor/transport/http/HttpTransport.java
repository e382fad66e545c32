/*
 * Runs an HTTP server on the JDK's com.sun.net.httpserver for a configured transport and turns
 * each incoming request into a ServerConnection for the repository's handler. start binds the
 * server and records the actual host and port, which getAbsolutePath and serves then read; stop
 * tears the server down, and these methods share that state under the object's lock. handle wraps
 * each exchange in an Exchange holding an Input over the request body and an Output that holds
 * back the status line until the first body byte or close. handle then always closes the Output
 * and the exchange.
 */
package org.garnetor.transport.http;

import com.garnetor.debug.Category;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.garnetor.config.Configurable;
import org.garnetor.transport.InputMessage;
import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.Transport;
import org.garnetor.transport.TransportRepositoryImpl;
import org.garnetor.transport.TransportStartException;
import org.garnetor.transport.URI;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.transport.config.TransportConfig;
import org.garnetor.transport.server.ConnectionHandler;
import org.garnetor.transport.server.ServerConnection;

/**
 * An HTTP transport of a <code><transport></code> entry. As a server (type 1) it runs a JDK
 * HttpServer on the configured host (default 127.0.0.1; "0.0.0.0" = every interface) and port
 * (default 0 = a free one) and hands every request, as a {@link ServerConnection}, to the
 * repository's ConnectionHandler (503 while none is set, 405 for other methods than POST, GET,
 * PUT, DELETE); the response is closed when the handler returns.
 */
public class HttpTransport implements Transport, HttpHandler {
    private static final Category log = Category.getCategory("org.garnetor.transport.http.HttpTransport");

    private final TransportRepositoryImpl repository;
    private final TransportConfig config;
    private final boolean server;
    private HttpServer httpServer;
    private ExecutorService executor;
    private String host;
    private int port;

    public HttpTransport(Configurable config, boolean server, TransportRepositoryImpl repository) {
        this.config = (TransportConfig) config.narrow(TransportConfig.class);
        this.server = server;
        this.repository = repository;
    }

    public String getName() {
        return config.getName();
    }

    /** @return the view of the transport's entry */
    public TransportConfig config() {
        return config;
    }

    /** @return 1 for a server transport, 0 for a client one */
    public int getType() {
        return server ? 1 : 0;
    }

    public synchronized boolean isStarted() {
        return httpServer != null;
    }

    /**
     * Starts the server on the host and port of <code>bindAddressOrNull</code>, else of the
     * configuration; does nothing when started.
     */
    public synchronized void start(Endpoint bindAddressOrNull) throws TransportStartException {
        // Starting a server that is already running is a no-op, so repeated calls are harmless.
        if (httpServer != null)
            return;
        if (!server)
            throw new TransportStartException("Transport " + getName() + " is not a server");
        String h = bindAddressOrNull != null && bindAddressOrNull.getHost() != null
            ? bindAddressOrNull.getHost() : configuredHost();
        int p = bindAddressOrNull != null && bindAddressOrNull.getPort() >= 0
            ? bindAddressOrNull.getPort() : configuredPort();
        try {
            InetSocketAddress address = "0.0.0.0".equals(h)
                ? new InetSocketAddress(p) : new InetSocketAddress(InetAddress.getByName(h), p);
            // A backlog of 0 lets the server use the system default.
            HttpServer s = HttpServer.create(address, 0);
            // The root context sends requests for every path to handle.
            s.createContext("/", this);
            // The cached pool creates threads as requests arrive; the threads are daemons, so they
            // do not keep the JVM alive.
            executor = Executors.newCachedThreadPool(new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "HTTP " + getName());
                    t.setDaemon(true);
                    return t;
                }
            });
            s.setExecutor(executor);
            s.start();
            // The fields are set only after s.start() succeeds, so isStarted stays false on
            // failure; the port is read back from the bound socket, so a configured 0 becomes the
            // actual free port.
            httpServer = s;
            host = h;
            port = s.getAddress().getPort();
        } catch (IOException e) {
            // initCause attaches the IOException, since the message constructor takes no cause.
            TransportStartException t = new TransportStartException(
                "Cannot start HTTP server " + getName() + " on " + h + ":" + p + ": " + e);
            t.initCause(e);
            throw t;
        }
        // By now getAbsolutePath reads the live host and port instead of the configured ones.
        log.info("HTTP server " + getName() + " listening on " + getAbsolutePath("/")[0].toExternalForm());
    }

    public synchronized void stop() {
        if (httpServer == null)
            return;
        // stop(0) closes the listener without a delay; the executor is shut down afterwards, so it
        // accepts no new tasks while running ones may finish.
        httpServer.stop(0);
        executor.shutdown();
        // Clearing the server lets start run again; host and port keep their last values but are
        // read only while a server is set.
        httpServer = null;
        log.info("HTTP server " + getName() + " stopped");
    }

    /** @return the URL of <code>localPath</code> on this server (as configured when not started) */
    public synchronized Endpoint[] getAbsolutePath(String localPath) {
        String h = httpServer != null ? host : configuredHost();
        int p = httpServer != null ? port : configuredPort();
        // A wildcard bind is not a usable name, so the local host's address is looked up and
        // turned into a host name, and "localhost" is used when the local host cannot be resolved.
        if ("0.0.0.0".equals(h)) {
            try {
                h = InetAddress.getByName(InetAddress.getLocalHost().getHostAddress()).getHostName();
            } catch (UnknownHostException e) {
                h = "localhost";
            }
        }
        try {
            return new Endpoint[] {new Endpoint(config.getScheme() + "://" + h + ":" + p
                + (localPath.startsWith("/") ? "" : "/") + localPath)};
        } catch (MalformedURLException e) {
            // Endpoint rejects a scheme that is empty or holds characters other than letters,
            // digits, '+', '-' and '.'; that failure is rethrown unchecked.
            throw new IllegalStateException(e.toString());
        }
    }

    /** @return whether this started server listens at the scheme, host and port of the URL */
    public synchronized boolean serves(Endpoint url) {
        // The port is compared with the bound port, so a URL without a port (-1) never matches,
        // and the scheme is compared ignoring case.
        if (httpServer == null || !url.getScheme().equalsIgnoreCase(config.getScheme())
                || url.getPort() != port || url.getHost() == null)
            return false;
        if (url.getHost().equalsIgnoreCase(host))
            return true;
        try {
            InetAddress a = InetAddress.getByName(url.getHost());
            if ("0.0.0.0".equals(host))
                return a.isLoopbackAddress() || NetworkInterface.getByInetAddress(a) != null;
            return a.equals(InetAddress.getByName(host));
        } catch (IOException e) {
            return false;
        }
    }

    private String configuredHost() {
        String h = config.getHost();
        return h == null ? "127.0.0.1" : h;
    }

    private int configuredPort() {
        Integer p = config.getPort();
        return p == null ? 0 : p.intValue();
    }

    /** One request: dispatch by method, then close the response. */
    public void handle(HttpExchange exchange) {
        Exchange c = new Exchange(exchange);
        String method = exchange.getRequestMethod();
        try {
            // The handler is read for each request, so one set or replaced while the server runs
            // takes effect from the next request.
            ConnectionHandler h = repository.getHandler();
            if (h == null)
                c.output.setStatusCode(503);
            else if ("POST".equals(method))
                h.handlePost(c);
            else if ("GET".equals(method))
                h.handleGet(c);
            else if ("PUT".equals(method))
                h.handlePut(c);
            else if ("DELETE".equals(method))
                h.handleDelete(c);
            else
                c.output.setStatusCode(405);
        } catch (Throwable t) {
            log.error("Error while handling " + method + " " + c.uri, t);
            // A status set here only takes effect if the handler wrote no body bytes, because
            // Output ignores status changes once the headers are sent.
            c.output.setStatusCode(500);
        } finally {
            try {
                // The Output is closed before the exchange so the headers, or the buffered body,
                // go out first; a failure here is only logged.
                c.output.close();
            } catch (IOException e) {
                log.debug("Cannot close the response", e);
            }
            exchange.close();
        }
    }

    /** The server side of one HTTP exchange. */
    class Exchange implements ServerConnection {
        final URI uri;
        final Output output;
        private OutputMessage outputMessage;
        private InputMessage inputMessage;

        Exchange(HttpExchange exchange) {
            String hostHeader = exchange.getRequestHeaders().getFirst("Host");
            // Without a Host header the bound host and port stand in, so the URI always has an
            // authority.
            if (hostHeader == null)
                hostHeader = host + ":" + port;
            // The URI is built from the raw path and query, so the URI class decodes them exactly
            // once.
            uri = new URI(config.getScheme() + "://" + hostHeader + exchange.getRequestURI().getRawPath()
                + (exchange.getRequestURI().getRawQuery() != null ? "?" + exchange.getRequestURI().getRawQuery() : ""));
            output = new Output(exchange);
            outputMessage = output;
            inputMessage = new Input(exchange);
        }

        public URI getURI() {
            return uri;
        }

        public OutputMessage getOutputMessage() {
            return outputMessage;
        }

        public void setOutputMessage(OutputMessage message) {
            outputMessage = message;
        }

        public InputMessage getInputMessage() {
            return inputMessage;
        }

        public void setInputMessage(InputMessage message) {
            inputMessage = message;
        }
    }

    /** The request body with its headers. */
    static class Input extends InputMessage {
        private final HttpExchange exchange;
        private final InputStream in;

        Input(HttpExchange exchange) {
            this.exchange = exchange;
            in = exchange.getRequestBody();
        }

        public int read() throws IOException {
            return in.read();
        }

        public int read(byte[] b, int off, int len) throws IOException {
            return in.read(b, off, len);
        }

        public int available() throws IOException {
            return in.available();
        }

        public void close() throws IOException {
            in.close();
        }

        public String getStringHeader(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }
    }

    /** The response: status (default 200) and headers are sent at the first body byte or at close. */
    static class Output extends OutputMessage {
        private final HttpExchange exchange;
        /**
         * Replies default to 200 unless a status is set before the first body byte.
         */
        private int status = 200;
        private OutputStream body;
        private boolean closed;

        Output(HttpExchange exchange) {
            this.exchange = exchange;
        }

        /** Sets (a null value removes) a header; ignored once the headers are sent. */
        public void setStringHeader(String name, String value) {
            // After the first body byte the headers are already sent, so later changes are dropped
            // silently.
            if (body != null || closed)
                return;
            if (value == null)
                exchange.getResponseHeaders().remove(name);
            else
                exchange.getResponseHeaders().set(name, value);
        }

        public void setStatusCode(int code) {
            if (body == null && !closed)
                status = code;
        }

        private OutputStream open() throws IOException {
            if (closed)
                throw new IOException("Response already closed");
            if (body == null) {
                // A length of 0 makes the server use chunked encoding, since the body length is
                // not known in advance.
                exchange.sendResponseHeaders(status, 0);
                // The buffer gathers small writes into larger chunks.
                body = new BufferedOutputStream(exchange.getResponseBody());
            }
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
            // closed is set first, so a send that fails is not repeated by a second close.
            closed = true;
            // With no body written, a length of -1 sends the headers with no response body.
            if (body == null)
                exchange.sendResponseHeaders(status, -1);
            else
                body.close();
        }
    }
}
