package com.ixretia.wasp.webservice;

/**
 * Parsed service version (dotted numbers) with ordering; a default "unversioned" value for
 * endpoints without a version.
 */
public class Version implements Comparable {
    public boolean equals(Object other) {
        throw new UnsupportedOperationException();
    }

    public int compareTo(Object other) {
        throw new UnsupportedOperationException();
    }
}
