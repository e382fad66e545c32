package org.garnetor.transport;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Response side of a server connection (or request side of a client connection): status, headers,
 * body.
 */
public abstract class OutputMessage extends OutputStream {
    public void setStringHeader(String name, String value) {
        throw new UnsupportedOperationException();
    }

    public void setStatusCode(int code) {
        throw new UnsupportedOperationException();
    }

    public void setContentType(String contentType) {
        throw new UnsupportedOperationException();
    }

    public void write(byte[] data) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void close() throws IOException {
        throw new UnsupportedOperationException();
    }
}
