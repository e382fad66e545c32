package com.ixretia.wasp.admin;

import java.util.Map;

/**
 * Lets a context's DD builder find descriptors of packages of that context by QName through the
 * repository's <code>PackageInfoEx</code> records (javadoc PR 2332).
 */
public class DDLoader implements com.ixretia.wasp.dd.DescriptorLoader {
    public DDLoader(Map packageIDs, String context) {
        throw new UnsupportedOperationException();
    }

    public String getLocation(javax.xml.namespace.QName packageName) {
        throw new UnsupportedOperationException();
    }
}
