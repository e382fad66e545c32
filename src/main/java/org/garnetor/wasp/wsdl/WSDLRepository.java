package org.garnetor.wasp.wsdl;

import javax.wsdl.Definition;

/**
 * Reads and caches WSDL documents.
 */
public interface WSDLRepository {
    public Definition getDefinition(String url) throws Exception;
}
