package com.garnetor.wasp.classloader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * URL class loader with several parent loaders (library packages' spaces, else the default
 * service parent space). A class or resource is looked up in the JDK, then in each parent in
 * order, then in the URLs; classes found in the URLs are defined by this loader.
 */
public class WaspClassLoader extends ClassLoader {
    private final ClassLoader[] parents;
    private final URLClassLoader urls;

    public WaspClassLoader(URL[] urls, ClassLoader[] parents) {
        super(ClassLoader.getPlatformClassLoader());
        this.parents = parents;
        this.urls = new URLClassLoader(urls, null);
    }

    protected Class findClass(String name) throws ClassNotFoundException {
        for (int i = 0; i < parents.length; i++) {
            try {
                return parents[i].loadClass(name);
            } catch (ClassNotFoundException e) {
                // next one
            }
        }
        URL url = urls.findResource(name.replace('.', '/') + ".class");
        if (url == null)
            throw new ClassNotFoundException(name);
        try {
            InputStream in = url.openStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0)
                    out.write(buf, 0, n);
            } finally {
                in.close();
            }
            return defineClass(name, out.toByteArray(), 0, out.size());
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }

    protected URL findResource(String name) {
        for (int i = 0; i < parents.length; i++) {
            URL url = parents[i].getResource(name);
            if (url != null)
                return url;
        }
        return urls.findResource(name);
    }

    protected Enumeration findResources(String name) throws IOException {
        List all = new ArrayList();
        for (int i = 0; i < parents.length; i++)
            all.addAll(Collections.list(parents[i].getResources(name)));
        all.addAll(Collections.list(urls.findResources(name)));
        return Collections.enumeration(all);
    }

    /** Closes the jar files opened for the URLs. */
    public void releaseAllResources() {
        try {
            urls.close();
        } catch (IOException e) {
            // nothing left to release
        }
    }
}
