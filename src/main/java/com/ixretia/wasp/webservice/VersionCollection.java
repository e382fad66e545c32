package com.ixretia.wasp.webservice;

import java.util.Iterator;

/**
 * Older-version connectors of one path, ordered by version.
 */
public class VersionCollection {
    public VersionCollection() {
        throw new UnsupportedOperationException();
    }

    public void add(Object connector, com.ixretia.wasp.webservice.Version version) {
        throw new UnsupportedOperationException();
    }

    public Object removeSpecified(com.ixretia.wasp.webservice.Version version) {
        throw new UnsupportedOperationException();
    }

    public Object removeNewest() {
        throw new UnsupportedOperationException();
    }

    public int size() {
        throw new UnsupportedOperationException();
    }

    public Iterator iterator() {
        throw new UnsupportedOperationException();
    }
}
