package com.garnetor.transport.util;

import java.io.IOException;
import java.util.Map;

/**
 * Writes each entry as <code>name: value</code> CRLF, then an empty line (inferred from OM 20,
 * 100-103).
 */
public class Headers {
    public Headers(Map headers) {
        throw new UnsupportedOperationException();
    }

    public void write(WriteLine out) throws IOException {
        throw new UnsupportedOperationException();
    }
}
