package org.ixretia.wasp;

import java.net.MalformedURLException;

import org.garnetor.transport.Transport;
import org.garnetor.transport.TransportStartException;
import org.garnetor.wasp.Context;

/**
 * Static entry to the running server: delegates to the IWasp registered in Context as
 * "org.ixretia.wasp.Wasp" (the booted WaspImpl).
 */
public class Wasp {
    private static final String KEY = "org.ixretia.wasp.Wasp";

    /**
     * Shuts the booted server down; does nothing when none is booted (a boot that failed before
     * its modules were loaded booted nothing). Never throws.
     */
    public static void destroy() {
        try {
            if (Context.isRegistered(KEY) && Context.isRegistered("com.garnetor.wasp.ModuleRepository"))
                ((IWasp) Context.getInstance(KEY)).shutdown();
        } catch (Throwable t) {
            com.garnetor.debug.Category.getCategory("org.ixretia.wasp.Wasp").error("Shutdown failed", t);
        }
    }

    /** @see IWasp#startServer(String) */
    public static Transport startServer(String schemeOrUrl) throws TransportStartException, MalformedURLException {
        return ((IWasp) Context.getInstance(KEY)).startServer(schemeOrUrl);
    }

    /** @return the URL under which a started server of that scheme serves <code>path</code>, or null */
    public static String getAbsolutePath(String scheme, String path) throws MalformedURLException {
        return ((IWasp) Context.getInstance(KEY)).getAbsolutePath(scheme, path);
    }
}
