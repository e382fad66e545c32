package com.garnetor.wasp.classloader;

import java.net.URL;

/**
 * URL class loader with several parent loaders (library packages' spaces, else the default
 * service parent space).
 */
public class WaspClassLoader extends ClassLoader {
    public WaspClassLoader(URL[] urls, ClassLoader[] parents) {
        throw new UnsupportedOperationException();
    }

    public void releaseAllResources() {
        throw new UnsupportedOperationException();
    }
}
