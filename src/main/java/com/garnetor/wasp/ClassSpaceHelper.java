package com.garnetor.wasp;

import java.net.MalformedURLException;
import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;

/**
 * Builds the class-space tree from <code><classSpace></code> entries at boot, keeps it in static
 * state, and resolves spaces by name or by package location.
 */
public class ClassSpaceHelper {
    public static ClassSpace initializeClassSpaces(Configurator configurator, ClassLoader tempClassLoader, ClassLoader wspClassLoader) throws ClassSpaceException {
        throw new UnsupportedOperationException();
    }

    public static void destroy() {
        throw new UnsupportedOperationException();
    }

    public static ClassSpace getWaspClassSpace() {
        throw new UnsupportedOperationException();
    }

    public static ClassSpace getClassSpace(String name) {
        throw new UnsupportedOperationException();
    }

    public static ClassSpace getClassSpace(String name, String referenceLocation) throws MalformedURLException {
        throw new UnsupportedOperationException();
    }

    public static ClassSpace getServiceDefaultParentClassSpace() {
        throw new UnsupportedOperationException();
    }

    public static void addClassSpace(Configurable classSpaceEntry) {
        throw new UnsupportedOperationException();
    }

    public static void removeClassSpace(String name) {
        throw new UnsupportedOperationException();
    }
}
