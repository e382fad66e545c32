package com.garnetor.wasp.serialization;

/**
 * Detects <code>javax.xml.rpc.holders.Holder</code> implementations and reads their
 * <code>value</code> field.
 */
public class JaxRPC {
    public static boolean isHolder(Class type) {
        throw new UnsupportedOperationException();
    }

    public static boolean isHolder(Object holderInstance) {
        throw new UnsupportedOperationException();
    }

    public static Class getHolderValueClass(Object holder) {
        throw new UnsupportedOperationException();
    }

    public static Object getHolderValue(Object holder) {
        throw new UnsupportedOperationException();
    }
}
