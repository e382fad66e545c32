package com.garnetor.transport.util;

import java.io.OutputStream;

/**
 * Line writer (CRLF) over an OutputStream, used by <code>Headers.write</code>.
 */
public class WriteLine {
    public WriteLine(OutputStream out) {
        throw new UnsupportedOperationException();
    }
}
