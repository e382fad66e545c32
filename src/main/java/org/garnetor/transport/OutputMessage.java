package org.garnetor.transport;

import java.io.OutputStream;

/**
 * Response side of a server connection (or request side of a client connection): status, headers,
 * body. The status and headers must be set before the first byte of the body is written.
 */
public abstract class OutputMessage extends OutputStream {
    public abstract void setStringHeader(String name, String value);

    public abstract void setStatusCode(int code);

    public void setContentType(String contentType) {
        setStringHeader("Content-Type", contentType);
    }
}
