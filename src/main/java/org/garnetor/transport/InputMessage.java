package org.garnetor.transport;

import java.io.InputStream;

/**
 * Body stream of an incoming transport message (a server request or a client response), with
 * its headers and, for a response, its status code.
 */
public abstract class InputMessage extends InputStream {
    /** @return the first value of the header, or null (this default has no headers) */
    public String getStringHeader(String name) {
        return null;
    }

    public String getContentType() {
        return getStringHeader("Content-Type");
    }

    /** @return the status code of a response; 0 for a request */
    public int getStatusCode() {
        return 0;
    }
}
