package com.garnetor.wasp.tools.common.util;

/**
 * Class-name helpers for WSDL generation.
 */
public class ClassHelper {
    public static String getPackage(Class type) {
        throw new UnsupportedOperationException();
    }

    public static String getPackage(String className) {
        throw new UnsupportedOperationException();
    }

    public static String getFlatName(String className) {
        throw new UnsupportedOperationException();
    }

    public static String getDefaultTargetNamespace(String packageName) {
        throw new UnsupportedOperationException();
    }
}
