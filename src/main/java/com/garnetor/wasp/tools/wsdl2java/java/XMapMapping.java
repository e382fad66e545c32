package com.garnetor.wasp.tools.wsdl2java.java;

/**
 * Parsed XMAP mapping of one service class.
 */
public class XMapMapping {
    public XMapMapping(OperationMapping[] operations, boolean unwrapped) {
        throw new UnsupportedOperationException();
    }

    public OperationMapping[] getOperationMapping() {
        throw new UnsupportedOperationException();
    }

    public boolean isUnwrapped() {
        throw new UnsupportedOperationException();
    }
}
