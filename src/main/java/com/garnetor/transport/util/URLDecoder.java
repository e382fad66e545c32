package com.garnetor.transport.util;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

import com.garnetor.debug.Category;

/**
 * Decodes <code>%xx</code> escapes in class-path resource URLs (e.g. spaces in jar paths), so that
 * their paths can be used as file names.
 */
public class URLDecoder {
    private static final Category log = Category.getCategory("com.garnetor.transport.util.URLDecoder");

    /**
     * @return the URL with its <code>%xx</code> escapes decoded (as UTF-8; a '+' stays); the URL
     *         itself when it has none or cannot be decoded; null for null
     */
    public static URL decodeUrlWorkaround(URL url) {
        if (url == null || url.toString().indexOf('%') < 0) {
            return url;
        }
        try {
            return new URL(java.net.URLDecoder.decode(url.toString().replace("+", "%2B"), "UTF-8"));
        } catch (MalformedURLException e) {
            log.debug("Cannot decode " + url, e);
        } catch (IllegalArgumentException e) {
            log.debug("Cannot decode " + url, e);
        } catch (UnsupportedEncodingException e) {
            log.debug("Cannot decode " + url, e);
        }
        return url;
    }
}
