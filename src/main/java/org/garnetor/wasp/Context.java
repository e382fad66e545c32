package org.garnetor.wasp;

import java.util.HashMap;
import java.util.Map;

/**
 * Global key -> object registry (filled by InitialReferencesRegistrar). The class object itself is
 * used as a global lock/monitor.
 */
public class Context {
    private static final Map instances = new HashMap();

    /**
     * @return the object registered under <code>key</code>
     * @throws InstanceNotFoundException when nothing is registered under it
     */
    public static Object getInstance(String key) {
        synchronized (instances) {
            Object instance = instances.get(key);
            if (instance == null)
                throw new InstanceNotFoundException(key);
            return instance;
        }
    }

    /** Looks the object up under the name of <code>key</code>. */
    public static Object getInstance(Class key) {
        return getInstance(key.getName());
    }

    public static boolean isRegistered(String key) {
        synchronized (instances) {
            return instances.containsKey(key);
        }
    }

    /** Removes every registered object. */
    public static void destroy() {
        synchronized (instances) {
            instances.clear();
        }
    }

    /** Written by InitialReferencesRegistrar only. */
    public static void register(String key, Object value) {
        synchronized (instances) {
            instances.put(key, value);
        }
    }
}
