package com.garnetor.transport.util;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * A block of message headers: written as one <code>name: value</code> line per entry, then an
 * empty line.
 */
public class Headers {
    private final Map headers;

    /** @param headers header name to value (both Strings) */
    public Headers(Map headers) {
        this.headers = headers;
    }

    public void write(WriteLine out) throws IOException {
        for (Iterator i = headers.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            out.writeLine(entry.getKey() + ": " + entry.getValue());
        }
        out.writeLine("");
    }
}
