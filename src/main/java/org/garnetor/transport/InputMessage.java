package org.garnetor.transport;

import java.io.IOException;
import java.io.InputStream;

/**
 * Body stream of an incoming transport message.
 */
public abstract class InputMessage extends InputStream {
    public void close() throws IOException {
        throw new UnsupportedOperationException();
    }
}
