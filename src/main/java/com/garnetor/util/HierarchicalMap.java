package com.garnetor.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Map whose own entries are layered over a delegate map: <code>get</code> falls through to the
 * delegate, <code>put</code>/<code>remove</code> act on own entries; own entries can be marked
 * stale (still readable) and purged later.
 */
public class HierarchicalMap extends HashMap {
    public HierarchicalMap(int initialCapacity, float loadFactor, Map delegate) {
        throw new UnsupportedOperationException();
    }

    public void removeInvalidOwnData() {
        throw new UnsupportedOperationException();
    }

    public void setOwnDataAsInvalid() {
        throw new UnsupportedOperationException();
    }

    public Map getDelegateMap() {
        throw new UnsupportedOperationException();
    }

    public Object clone() {
        throw new UnsupportedOperationException();
    }
}
