package com.garnetor.transport.util;

import java.net.URL;

/**
 * Decodes <code>%xx</code> escapes in class-path resource URLs (e.g. spaces in jar paths).
 */
public class URLDecoder {
    public static URL decodeUrlWorkaround(URL url) {
        throw new UnsupportedOperationException();
    }
}
