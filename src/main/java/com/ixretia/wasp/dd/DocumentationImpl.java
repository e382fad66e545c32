package com.ixretia.wasp.dd;

import java.net.URL;
import org.ixretia.wasp.dd.Documentation;

/**
 * Documentation of a package: display name, description and URL (each may be null; the no-arg
 * instance, all null, stands for a descriptor without documentation).
 */
public class DocumentationImpl implements Documentation {
    private String displayName;
    private String description;
    private URL url;

    public DocumentationImpl() {
    }

    public DocumentationImpl(String displayName, String description, URL url) {
        this.displayName = displayName;
        this.description = description;
        this.url = url;
    }

    public URL getURL() {
        return url;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }
}
