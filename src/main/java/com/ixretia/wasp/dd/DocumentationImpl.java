package com.ixretia.wasp.dd;

import java.net.URL;
import org.ixretia.wasp.dd.Documentation;

/**
 * Empty documentation used when a descriptor has none.
 */
public class DocumentationImpl implements Documentation {
    public DocumentationImpl() {
        throw new UnsupportedOperationException();
    }

    public URL getURL() {
        throw new UnsupportedOperationException();
    }

    public String getDisplayName() {
        throw new UnsupportedOperationException();
    }

    public String getDescription() {
        throw new UnsupportedOperationException();
    }
}
