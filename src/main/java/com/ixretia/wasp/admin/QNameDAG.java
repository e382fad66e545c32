package com.ixretia.wasp.admin;

import java.util.List;
import javax.xml.namespace.QName;

/**
 * Topological order of packages by their declared dependencies.
 */
public class QNameDAG {
    public QNameDAG() {
        throw new UnsupportedOperationException();
    }

    public void insertOrderInfo(org.ixretia.wasp.admin.Package pkg, QName dependsOn) {
        throw new UnsupportedOperationException();
    }

    public List getSortedObjects() {
        throw new UnsupportedOperationException();
    }

    public void clear() {
        throw new UnsupportedOperationException();
    }
}
