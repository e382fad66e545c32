package org.garnetor.xml.schema;

import java.net.MalformedURLException;
import java.util.Map;
import org.garnetor.transport.client.Endpoint;
import org.w3c.dom.Element;

/**
 * Parses <code>xsd:schema</code> DOM elements into a Schema.
 */
public interface SchemaParser {
    public void setNamespaceLocationMap(Map namespaceToLocation);

    public void parse(Element schemaElement, Endpoint baseLocation) throws SchemaException, MalformedURLException;

    public void resolve() throws SchemaException;

    public Schema getSchema();
}
