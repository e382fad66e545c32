package com.garnetor.debug;

import java.util.Map;

/**
 * log4j-1-style named logger; <code>java.util.logging</code> behind it is enough.
 */
public class Category {
    public static Category getCategory(String name) {
        throw new UnsupportedOperationException();
    }

    public static void initialize(Map bootArguments) {
        throw new UnsupportedOperationException();
    }

    public static void addLogListener(LogListener listener) {
        throw new UnsupportedOperationException();
    }

    public static void destroy() {
        throw new UnsupportedOperationException();
    }

    public void debug(Object message) {
        throw new UnsupportedOperationException();
    }

    public void debug(Object message, Throwable t) {
        throw new UnsupportedOperationException();
    }

    public void info(Object message) {
        throw new UnsupportedOperationException();
    }

    public void info(Object message, Throwable t) {
        throw new UnsupportedOperationException();
    }

    public void warn(Object message) {
        throw new UnsupportedOperationException();
    }

    public void warn(Object message, Throwable t) {
        throw new UnsupportedOperationException();
    }

    public void error(Object message) {
        throw new UnsupportedOperationException();
    }

    public void error(Object message, Throwable t) {
        throw new UnsupportedOperationException();
    }
}
