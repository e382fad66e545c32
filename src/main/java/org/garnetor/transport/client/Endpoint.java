package org.garnetor.transport.client;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.Map;

import org.garnetor.transport.Connection;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.http.HttpClientConnection;

/**
 * A transport URL <code>scheme:[//host[:port]]path[?query]</code>, kept as written (no
 * decoding); opens client connections (http).
 */
public class Endpoint {
    private final String scheme;
    private String host;
    private final int port;
    private final boolean authority;
    /** path and query */
    private final String file;

    public Endpoint(String url) throws MalformedURLException {
        int colon = url == null ? -1 : url.indexOf(':');
        if (colon < 1)
            throw new MalformedURLException("No scheme in URL: " + url);
        scheme = url.substring(0, colon).toLowerCase();
        for (int i = 0; i < scheme.length(); i++) {
            char c = scheme.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '+' && c != '-' && c != '.')
                throw new MalformedURLException("Bad scheme in URL: " + url);
        }
        String rest = url.substring(colon + 1);
        authority = rest.startsWith("//");
        if (!authority) {
            port = -1;
            file = rest;
            return;
        }
        int end = 2;
        while (end < rest.length() && "/?#".indexOf(rest.charAt(end)) < 0)
            end++;
        String hostPort = rest.substring(2, end);
        int pc = hostPort.lastIndexOf(':');
        if (pc >= 0 && pc > hostPort.lastIndexOf(']')) {
            host = hostPort.substring(0, pc);
            String p = hostPort.substring(pc + 1);
            try {
                port = p.length() == 0 ? -1 : Integer.parseInt(p);
            } catch (NumberFormatException e) {
                throw new MalformedURLException("Bad port in URL: " + url);
            }
        } else {
            host = hostPort;
            port = -1;
        }
        file = rest.substring(end);
    }

    /** @return the host, or null for a URL without an authority part */
    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    /** @return the port, or -1 when the URL names none */
    public int getPort() {
        return port;
    }

    public String getScheme() {
        return scheme;
    }

    /** @return the path, without the query */
    public String getPath() {
        int q = file.indexOf('?');
        return q < 0 ? file : file.substring(0, q);
    }

    public String toExternalForm() {
        if (!authority)
            return scheme + ":" + file;
        return scheme + "://" + host + (port >= 0 ? ":" + port : "") + file;
    }

    /**
     * Opens a client connection to this URL (http and https).
     * @param callContextData may hold <code>wasp.transport.connection.timeout</code> (Integer, ms)
     */
    public Connection newConnection(TransportMethod method, Map callContextData) throws IOException {
        if (!"http".equals(scheme) && !"https".equals(scheme))
            throw new IOException("No client transport for scheme " + scheme);
        return new HttpClientConnection(this, method, callContextData);
    }

    /** @return the port, or the default port of http/https */
    private int effectivePort() {
        if (port >= 0)
            return port;
        return "http".equals(scheme) ? 80 : "https".equals(scheme) ? 443 : -1;
    }

    private String effectiveFile() {
        return authority && file.length() == 0 ? "/" : file;
    }

    /**
     * Equal scheme, host (ignoring case, or resolving to the same address), port (with the
     * scheme's default) and path.
     */
    public boolean equals(Object other) {
        if (!(other instanceof Endpoint))
            return false;
        Endpoint e = (Endpoint) other;
        return scheme.equals(e.scheme) && effectivePort() == e.effectivePort()
            && (host == null ? e.host == null : e.host != null && sameHost(host, e.host))
            && effectiveFile().equals(e.effectiveFile());
    }

    private static boolean sameHost(String a, String b) {
        if (a.equalsIgnoreCase(b))
            return true;
        try {
            return InetAddress.getByName(a).equals(InetAddress.getByName(b));
        } catch (UnknownHostException e) {
            return false;
        }
    }

    /** Leaves the host out: names of one address are equal. */
    public int hashCode() {
        return scheme.hashCode() + effectivePort() + effectiveFile().hashCode();
    }

    public String toString() {
        return toExternalForm();
    }
}
