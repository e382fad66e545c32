package com.garnetor.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Map whose own entries are layered over a delegate map: <code>get</code> and
 * <code>containsKey</code> fall through to the delegate for keys it has no own entry for;
 * <code>put</code>/<code>remove</code> (and the views, <code>size</code>) act on the own entries
 * only. The own entries can be marked invalid (still readable) and purged later; an invalid key
 * that is put again is valid again.
 */
public class HierarchicalMap extends HashMap {
    private static final long serialVersionUID = 1L;

    private final Map delegate;

    private Set invalidKeys = new HashSet();

    /** @param delegate the map read for keys without an own entry; may be null */
    public HierarchicalMap(int initialCapacity, float loadFactor, Map delegate) {
        super(initialCapacity, loadFactor);
        this.delegate = delegate;
    }

    public Object get(Object key) {
        if (super.containsKey(key) || delegate == null) {
            return super.get(key);
        }
        return delegate.get(key);
    }

    public boolean containsKey(Object key) {
        return super.containsKey(key) || delegate != null && delegate.containsKey(key);
    }

    public Object put(Object key, Object value) {
        invalidKeys.remove(key);
        return super.put(key, value);
    }

    public void putAll(Map m) {
        invalidKeys.removeAll(m.keySet());
        super.putAll(m);
    }

    /** Removes the own entries marked invalid by <code>setOwnDataAsInvalid</code>. */
    public void removeInvalidOwnData() {
        keySet().removeAll(invalidKeys);
        invalidKeys.clear();
    }

    /** Marks all present own entries invalid; they stay readable until <code>removeInvalidOwnData</code>. */
    public void setOwnDataAsInvalid() {
        invalidKeys.addAll(keySet());
    }

    public Map getDelegateMap() {
        return delegate;
    }

    /** @return a map with a copy of the own entries (and their marks) over the same delegate */
    public Object clone() {
        HierarchicalMap copy = (HierarchicalMap) super.clone();
        copy.invalidKeys = new HashSet(invalidKeys);
        return copy;
    }
}
