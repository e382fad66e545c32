/*
 * Splits a request URL into its full text, a decoded path and an ordered map of query parameters;
 * the constructor does all the parsing once and the getters only return what it stored.
 */
package org.garnetor.transport;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Request URI of a connection: the whole URL, its decoded path and its query parameters
 * (decoded as UTF-8; a parameter without '=' has the value "").
 */
public class URI {
    private final String external;
    private final String path;
    private final Map parameters = new LinkedHashMap();

    public URI(String url) {
        external = url;
        String s = url;
        // The fragment is cut off first so that a '?' inside it is not taken as the start of the
        // query.
        int hash = s.indexOf('#');
        if (hash >= 0)
            s = s.substring(0, hash);
        int q = s.indexOf('?');
        String query = q >= 0 ? s.substring(q + 1) : null;
        if (q >= 0)
            s = s.substring(0, q);
        int start = s.indexOf("://");
        start = start < 0 ? s.indexOf(':') + 1 : s.indexOf('/', start + 3);
        String raw = start < 0 ? "/" : s.substring(start);
        String decoded;
        try {
            // java.net.URI decodes percent escapes in the path; text it rejects is kept undecoded.
            decoded = new java.net.URI(raw).getPath();
        } catch (URISyntaxException e) {
            decoded = raw;
        }
        path = decoded;
        if (query != null) {
            StringTokenizer st = new StringTokenizer(query, "&");
            while (st.hasMoreTokens()) {
                String p = st.nextToken();
                int eq = p.indexOf('=');
                String name = decode(eq < 0 ? p : p.substring(0, eq));
                // Only the first value of a repeated name is kept, so "a=1&a=2" gives "1".
                if (!parameters.containsKey(name))
                    parameters.put(name, eq < 0 ? "" : decode(p.substring(eq + 1)));
            }
        }
    }

    private static String decode(String s) {
        try {
            // URLDecoder also turns '+' into a space; a malformed escape throws
            // IllegalArgumentException, and then the raw text is returned.
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    public String getPath() {
        return path;
    }

    /** @return the first value of the query parameter, or null */
    public String getParameter(String name) {
        return (String) parameters.get(name);
    }

    public Collection getParameterNames() {
        return parameters.keySet();
    }

    public String toExternalForm() {
        return external;
    }

    public String toString() {
        return external;
    }
}
