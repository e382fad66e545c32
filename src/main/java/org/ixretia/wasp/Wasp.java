package org.ixretia.wasp;

import java.net.MalformedURLException;
import org.garnetor.transport.Transport;
import org.garnetor.transport.TransportStartException;

/**
 * Static entry to the running server (delegates to the registered IWasp).
 */
public class Wasp {
    public static void destroy() {
        throw new UnsupportedOperationException();
    }

    public static Transport startServer(String schemeOrUrl) throws TransportStartException, MalformedURLException {
        throw new UnsupportedOperationException();
    }

    public static String getAbsolutePath(String scheme, String path) throws MalformedURLException {
        throw new UnsupportedOperationException();
    }
}
