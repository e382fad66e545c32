package org.garnetor.xml.schema;

import java.util.Set;

/**
 * A parsed schema set (types and elements of the port's messages).
 */
public class Schema {
    public Set getNamespaces() {
        throw new UnsupportedOperationException();
    }
}
