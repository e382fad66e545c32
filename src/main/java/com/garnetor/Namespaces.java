package com.garnetor;

/**
 * Holds namespace URIs of the SOAP 1.2 specs.
 */
public interface Namespaces {
    String SOAP12_ENV_NS = "http://www.w3.org/2003/05/soap-envelope";

    String SOAP12_RPC_NS = "http://www.w3.org/2003/05/soap-rpc";
}
