package com.garnetor.wasp.tools.wsdl2java.java;

/**
 * One <code><operation></code> of an XMAP mapping file (WSDL operation ↔ Java method).
 */
public class OperationMapping {
    public OperationMapping() {
        throw new UnsupportedOperationException();
    }

    public String wsdlOperationName;

    public String wsdlInputName;

    public String wsdlOutputName;

    public String javaMethodSignature;

    public String javaMethodName;

    public boolean unwrapped;

    public OperationMapping.FaultMapping[] faults;

    public static class FaultMapping {
        public FaultMapping() {
            throw new UnsupportedOperationException();
        }

        public String name;

        public String javaType;
    }
}
