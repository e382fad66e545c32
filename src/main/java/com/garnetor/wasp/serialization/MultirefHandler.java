package com.garnetor.wasp.serialization;

import java.util.Iterator;
import org.garnetor.xml.schema.Type;

/**
 * Collects objects that must be written once as multi-reference (id/href) elements.
 */
public interface MultirefHandler {
    public Iterator getReferencesIterator();

    public static class MultirefHolder {
        public String id;

        public Type schemaType;

        public Object value;
    }
}
