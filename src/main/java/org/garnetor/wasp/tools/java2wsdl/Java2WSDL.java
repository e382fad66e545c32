package org.garnetor.wasp.tools.java2wsdl;

import java.util.Map;
import javax.wsdl.Definition;
import org.garnetor.xmlrpc.header.Header;
import org.ixretia.wasp.webservice.PublishException;

/**
 * Generates a WSDL <code>Definition</code> from a Java class.
 */
public interface Java2WSDL {
    public void setSOAPEncoding(int use);

    public void setBindingStyle(int style);

    public void setProtocol(int protocol);

    public void setPackageMapping(Map packageToNamespace);

    public void setServiceMapping(Map classNameToServiceDefinition);

    public void setSerializationID(String id);

    public void addHeaders(Header[] headers, org.garnetor.xmlrpc.header.Schema[] schemas);

    public Definition generateDefinition(Class serviceClass) throws PublishException;

    public static class ServiceDefinition {
        public ServiceDefinition() {
            throw new UnsupportedOperationException();
        }

        public String wsdlServiceName;
    }
}
