package com.garnetor.wasp;

import com.garnetor.debug.Category;
import com.garnetor.transport.util.URLDecoder;
import com.garnetor.wasp.classloader.WaspClassLoader;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.util.RuntimeWrappedException;

/**
 * Builds the class-space tree from <code><classSpace></code> entries at boot, keeps it in static
 * state, and resolves spaces by name or by package location. The space <code>wasp</code> is the
 * server's own loader; an entry <code><classSpace name="n" classpath="u1 u2" parents="p1"/></code>
 * is a {@link WaspClassLoader} over the URLs (relative ones against the entry's reference
 * location) with the named spaces as parents (default <code>wasp</code>), made at first use.
 */
public class ClassSpaceHelper {
    private static final Category log = Category.getCategory("com.garnetor.wasp.ClassSpaceHelper");

    /** Name of the server's class space. */
    public static final String WASP = "wasp";

    /** name -> Space */
    private static final Map spaces = new HashMap();

    /** The attributes of a <code><classSpace></code> entry. */
    interface Config {
        String[] getClasspath();

        String[] getParents();
    }

    /**
     * Starts over with only the wasp space and adds the classSpace entries in configuration order;
     * a repeated name replaces the earlier space.
     */
    public static ClassSpace initializeClassSpaces(Configurator configurator, ClassLoader tempClassLoader, ClassLoader wspClassLoader) throws ClassSpaceException {
        Space wasp = new Space(WASP, null);
        // Set up front so getClassLoader returns it at once and never narrows this space's null
        // entry.
        wasp.loader = wspClassLoader;
        synchronized (spaces) {
            spaces.clear();
            spaces.put(WASP, wasp);
        }
        Configurable[] entries = Configurator.getTopEntries("classSpace");
        for (int i = 0; i < entries.length; i++)
            addClassSpace(entries[i]);
        return wasp;
    }

    /** Forgets every space and closes their loaders. */
    public static void destroy() {
        // Spaces are released after leaving the map lock. getClassLoader holds a Space lock while
        // it takes the map lock for parents, so the reverse order could deadlock.
        Object[] all;
        synchronized (spaces) {
            all = spaces.values().toArray();
            spaces.clear();
        }
        for (int i = 0; i < all.length; i++)
            ((Space) all[i]).release();
    }

    public static ClassSpace getWaspClassSpace() {
        return getClassSpace(WASP);
    }

    /** @return the space of that name, or null */
    public static ClassSpace getClassSpace(String name) {
        synchronized (spaces) {
            return (ClassSpace) spaces.get(name);
        }
    }

    /**
     * @param name              a space name, or null for the space defined by the entry at
     *                          <code>referenceLocation</code> (a package's own space)
     * @return the space, or null
     */
    public static ClassSpace getClassSpace(String name, String referenceLocation) throws MalformedURLException {
        // A given name wins and referenceLocation is then ignored. The wasp space has no entry and
        // never matches a location.
        if (name != null)
            return getClassSpace(name);
        synchronized (spaces) {
            Iterator it = spaces.values().iterator();
            while (it.hasNext()) {
                Space s = (Space) it.next();
                if (s.entry != null && referenceLocation != null
                        && referenceLocation.equals(s.entry.getReferenceLocation()))
                    return s;
            }
        }
        return null;
    }

    /** @return the parent of the spaces of services and packages: the <code>wasp</code> space */
    public static ClassSpace getServiceDefaultParentClassSpace() {
        return getWaspClassSpace();
    }

    public static void addClassSpace(Configurable classSpaceEntry) {
        // The loader is not built here; a bad classpath or a missing parent shows up at the first
        // getClassLoader.
        Space s = new Space(classSpaceEntry.getName(), classSpaceEntry);
        Space old;
        synchronized (spaces) {
            old = (Space) spaces.put(s.name, s);
        }
        if (old != null)
            old.release();
        log.debug("Class space " + s.name + " added");
    }

    public static void removeClassSpace(String name) {
        Space old;
        synchronized (spaces) {
            old = (Space) spaces.remove(name);
        }
        if (old != null)
            old.release();
    }

    /** One named space; the loader of an entry is made at first use. */
    static class Space implements ClassSpace {
        final String name;
        final Configurable entry;
        ClassLoader loader;

        Space(String name, Configurable entry) {
            this.name = name;
            this.entry = entry;
        }

        /**
         * Built once and kept. On failure loader stays null and the next call tries again. Parent
         * loaders are built first, in the listed order.
         */
        public synchronized ClassLoader getClassLoader() {
            if (loader == null) {
                Config c = (Config) entry.narrow(Config.class);
                String[] cp = c.getClasspath();
                String[] parentNames = c.getParents();
                if (cp == null)
                    cp = new String[0];
                // No parents attribute means the wasp space alone; an empty array gives no parent
                // space.
                if (parentNames == null)
                    parentNames = new String[] {WASP};
                URL[] urls = new URL[cp.length];
                ClassLoader[] parents = new ClassLoader[parentNames.length];
                try {
                    String base = entry.getReferenceLocation();
                    // The trailing '/' makes the location a directory: base file:/apps/p and entry
                    // lib/a.jar give file:/apps/p/lib/a.jar, where without it p would be replaced.
                    URL context = base == null ? null : new URL(base + "/");
                    for (int i = 0; i < cp.length; i++) {
                        urls[i] = new URL(context, cp[i]);
                        // An existing directory gets a trailing '/', e.g. file:/apps/p/classes
                        // becomes file:/apps/p/classes/.
                        if ("file".equals(urls[i].getProtocol()) && !urls[i].getFile().endsWith("/")
                                && new File(URLDecoder.decodeUrlWorkaround(urls[i]).getFile()).isDirectory())
                            urls[i] = new URL(urls[i].toExternalForm() + "/");
                    }
                } catch (MalformedURLException e) {
                    // getClassLoader declares no checked exception, hence the unchecked wrapper.
                    throw new RuntimeWrappedException("Bad classpath of class space " + name, e);
                }
                for (int i = 0; i < parents.length; i++) {
                    ClassSpace p = getClassSpace(parentNames[i]);
                    if (p == null)
                        throw new IllegalStateException("Parent class space " + parentNames[i] + " of " + name + " not found");
                    parents[i] = p.getClassLoader();
                }
                loader = new WaspClassLoader(urls, parents);
            }
            return loader;
        }

        /**
         * @throws ClassCastException when the class is not a <code>requiredType</code>
         */
        public Object createInstance(Class requiredType, String className) {
            Class c;
            try {
                c = Class.forName(className, true, getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new RuntimeWrappedException("Class " + className + " not found in class space " + name, e);
            }
            // Checked before construction, so no instance of a wrong type is made; the class needs
            // a public no-argument constructor.
            if (!requiredType.isAssignableFrom(c))
                throw new ClassCastException(className + " is not a " + requiredType.getName());
            try {
                return c.getConstructor(new Class[0]).newInstance(new Object[0]);
            } catch (Exception e) {
                throw new RuntimeWrappedException("Cannot instantiate " + className, e);
            }
        }

        /**
         * The wasp space has no entry and is never released here. After release, the next
         * getClassLoader builds a new loader.
         */
        synchronized void release() {
            if (entry == null)
                return;
            if (loader instanceof WaspClassLoader)
                ((WaspClassLoader) loader).releaseAllResources();
            loader = null;
        }
    }
}
