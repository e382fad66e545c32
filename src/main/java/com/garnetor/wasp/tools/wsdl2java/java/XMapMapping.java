package com.garnetor.wasp.tools.wsdl2java.java;

/**
 * Parsed XMAP mapping of one service class.
 */
public class XMapMapping {
    private final OperationMapping[] operations;
    private final boolean unwrapped;

    public XMapMapping(OperationMapping[] operations, boolean unwrapped) {
        this.operations = operations;
        this.unwrapped = unwrapped;
    }

    public OperationMapping[] getOperationMapping() {
        return operations;
    }

    /** @return true if the document-style operations map to unwrapped Java methods */
    public boolean isUnwrapped() {
        return unwrapped;
    }
}
