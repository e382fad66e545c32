package com.garnetor.wasp.tools.wsdl2java.java;

/**
 * One <code>&lt;operation&gt;</code> of an XMAP mapping file (WSDL operation ↔ Java method).
 */
public class OperationMapping {
    public String wsdlOperationName;

    public String wsdlInputName;

    public String wsdlOutputName;

    /** The Java method signature (decoded from the file's base64 form). */
    public String javaMethodSignature;

    public String javaMethodName;

    public boolean unwrapped;

    public OperationMapping.FaultMapping[] faults;

    /**
     * One <code>&lt;fault&gt;</code> of an operation mapping.
     */
    public static class FaultMapping {
        public String name;

        public String javaType;
    }
}
