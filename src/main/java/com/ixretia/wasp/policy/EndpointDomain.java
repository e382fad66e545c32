package com.ixretia.wasp.policy;

import javax.xml.namespace.QName;

import org.ixretia.wasp.addressing.EndpointReference;
import org.ixretia.wasp.policy.DomainExpression;

/**
 * A domain of endpoints by address, port type, service and port. As an expression (from a
 * <code>domainExpression</code> entry) a null field matches anything; as the subject (from an
 * endpoint reference) it holds what the reference knows.
 */
public class EndpointDomain implements DomainExpression {
    private final String address;

    private final QName portType;

    private final QName service;

    private final String port;

    public EndpointDomain(String address, QName portType, QName service, String port) {
        this.address = address;
        this.portType = portType;
        this.service = service;
        this.port = port;
    }

    /** The domain of one endpoint reference. */
    public EndpointDomain(EndpointReference reference) {
        this(reference.getAddress(), reference.getPortType(), reference.getServiceName(),
                reference.getPortName());
    }

    /**
     * Tells whether the endpoint <code>subject</code> is in this domain: every field set here
     * equals the subject's. An address starting with '/' is compared with the path of the
     * subject's address; a trailing '/' does not count.
     */
    public boolean matches(EndpointDomain subject) {
        return (address == null || addressMatches(subject.address))
                && (portType == null || portType.equals(subject.portType))
                && (service == null || service.equals(subject.service))
                && (port == null || port.equals(subject.port));
    }

    private boolean addressMatches(String other) {
        if (other == null) {
            return false;
        }
        if (address.startsWith("/")) {
            int scheme = other.indexOf("://");
            if (scheme >= 0) {
                int path = other.indexOf('/', scheme + 3);
                other = path < 0 ? "/" : other.substring(path);
            }
            int end = other.indexOf('?');
            other = end < 0 ? other : other.substring(0, end);
        }
        return trim(address).equals(trim(other));
    }

    private static String trim(String address) {
        return address.endsWith("/") ? address.substring(0, address.length() - 1) : address;
    }

    public String toString() {
        return "domain[" + address + ", " + portType + ", " + service + ", " + port + "]";
    }
}
