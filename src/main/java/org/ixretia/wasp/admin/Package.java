package org.ixretia.wasp.admin;

/**
 * Identity of a deployed package: context path + QName.
 */
public class Package {
    public Package(String context, String targetNamespace, String name) {
        throw new UnsupportedOperationException();
    }

    public String context;

    public String targetNamespace;

    public String name;

    public boolean equals(Object other) {
        throw new UnsupportedOperationException();
    }

    public int hashCode() {
        throw new UnsupportedOperationException();
    }

    public String toString() {
        throw new UnsupportedOperationException();
    }
}
