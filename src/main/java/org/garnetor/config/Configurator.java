package org.garnetor.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.garnetor.wasp.Context;
import org.garnetor.wasp.WaspInternalException;

/**
 * Static access to the configuration service chosen at boot
 * (<code>wasp.configurator.class</code>): every method delegates to the IConfigurator
 * registered in Context under {@link IConfigurator#CONTEXT_KEY}.
 */
public class Configurator {
    public Configurator() {
    }

    private static IConfigurator get() {
        return (IConfigurator) Context.getInstance(IConfigurator.CONTEXT_KEY);
    }

    public static void init(Map bootArguments, boolean lock) throws WaspInternalException {
        get().init(bootArguments, lock);
    }

    /** @return a detached entry that is never written to a file */
    public static Configurable newRuntimeConfigurable() {
        return get().newRuntimeConfigurable();
    }

    /** @return the <code>file:</code> URL of <code>wasp.location</code> */
    public static String getWaspLocation() {
        return get().getWaspLocation();
    }

    /** @return the entry of that type and name, or null */
    public static Configurable getConfigurable(String type, String name) {
        return get().getConfigurable(type, name);
    }

    /** @return the entry behind a narrowed view */
    public static Configurable getConfigurable(Object narrowedView) {
        return get().getConfigurable(narrowedView);
    }

    /** @return every top entry of that type (never null) */
    public static Configurable[] getTopEntries(String type) {
        return get().getTopEntries(type);
    }

    /**
     * @return the top entries of that type whose reference location is that one (null: the
     *         entries without one), e.g. a module's own document: <code>config.getReferenceLocation()</code>
     */
    public static Configurable[] getTopEntries(String type, String referenceLocation) {
        Configurable[] all = getTopEntries(type);
        List result = new ArrayList();
        for (int i = 0; i < all.length; i++) {
            String l = all[i].getReferenceLocation();
            if (referenceLocation == null ? l == null : referenceLocation.equals(l)) {
                result.add(all[i]);
            }
        }
        return (Configurable[]) result.toArray(new Configurable[result.size()]);
    }

    /** Destroys the registered IConfigurator, if any. */
    public static void destroy() {
        if (Context.isRegistered(IConfigurator.CONTEXT_KEY))
            get().destroy();
    }
}
