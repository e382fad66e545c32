package com.garnetor.wasp.serialization;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.garnetor.wasp.serialization.Reference;
import org.garnetor.xml.schema.Type;

/**
 * A SOAP-encoded multi-reference value by its id: the Java class and schema type the first
 * reference (href/ref) expects, and, once the element with that id is read, its value. Places
 * that got the reference before the value (bean properties, array items, holders) are filled
 * when it is resolved.
 */
final class HrefReference implements Reference {
    final String id;
    Class javaClass;
    Type type;
    private Object value;
    private boolean resolved;
    /** pairs of (target, PropertyDescriptor / Integer array index / null for a holder) */
    private final List fixups = new ArrayList();

    HrefReference(String id) {
        this.id = id;
    }

    /** The reference of an id in <code>references</code> (id -> HrefReference), made if new. */
    static HrefReference get(Map references, String id) {
        HrefReference r = (HrefReference) references.get(id);
        if (r == null) {
            references.put(id, r = new HrefReference(id));
        }
        return r;
    }

    public Object getObjectValue() {
        return value;
    }

    boolean isResolved() {
        return resolved;
    }

    void resolve(Object v) throws Exception {
        if (resolved) {
            throw new DeserializationException("Two values with id " + id);
        }
        value = v;
        resolved = true;
        for (int i = 0; i < fixups.size(); i += 2) {
            set(fixups.get(i), fixups.get(i + 1));
        }
        fixups.clear();
    }

    /** Sets the value into <code>target</code> at <code>where</code> now or once resolved. */
    void fixup(Object target, Object where) throws Exception {
        if (resolved) {
            set(target, where);
        } else {
            fixups.add(target);
            fixups.add(where);
        }
    }

    private void set(Object target, Object where) throws Exception {
        if (where instanceof PropertyDescriptor) {
            LiteralCodec.set((PropertyDescriptor) where, target, value);
        } else if (where instanceof Integer) {
            Array.set(target, ((Integer) where).intValue(), value);
        } else {
            JaxRPC.setHolderValue(target, value);
        }
    }

    /** @throws DeserializationException for a reference no element with its id resolved */
    static void checkResolved(Map references) throws DeserializationException {
        for (Iterator i = references.values().iterator(); i.hasNext();) {
            HrefReference r = (HrefReference) i.next();
            if (!r.resolved) {
                throw new DeserializationException("No element with id " + r.id);
            }
        }
    }
}
