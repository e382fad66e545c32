package org.garnetor.wasp;

/**
 * A SOAP fault (code, reason) to return to the caller.
 */
public class SoapFaultException extends Exception {
    private static final long serialVersionUID = 1L;

    private String faultCode;

    private String faultReason;

    public SoapFaultException() {
        super();
    }

    public void setFaultCode(String code) {
        this.faultCode = code;
    }

    public void setFaultReason(String reason) {
        this.faultReason = reason;
    }
}
