package com.garnetor.xmlrpc.encoding;

import com.garnetor.Namespaces;
import com.garnetor.xml.schema.util.XMLSchemaUtil;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.xml.namespace.QName;

import org.garnetor.xml.TokenWriter;
import org.garnetor.xmlrpc.Constants;
import org.garnetor.xmlrpc.encoding.EncodingTokenWriter;

/**
 * SOAP-encoding writer on top of a TokenWriter, in the forms of its encoding: SOAP 1.1
 * (<code>id</code>, <code>href="#id"</code>, <code>soapenc:arrayType="T[n]"</code>) or SOAP 1.2
 * (<code>enc:id</code>, <code>enc:ref</code>, <code>enc:itemType</code> and
 * <code>enc:arraySize</code>, <code>env:encodingStyle</code> on the outermost structure). The
 * outermost structure declares the prefixes of xsi, xsd and the encoding.
 */
public class SoapEncodingTokenWriter implements EncodingTokenWriter {

    private final String encodingURI;
    private final boolean soap12;
    private TokenWriter writer;
    private int depth;
    /** ids of multi-reference values already written in full (inline multirefs) */
    private final Set written = new HashSet();

    public SoapEncodingTokenWriter(String encodingURI) {
        this.encodingURI = encodingURI;
        soap12 = Constants.SOAP12_ENC_NS.equals(encodingURI);
    }

    public void setTokenWriter(TokenWriter writer) {
        this.writer = writer;
    }

    public TokenWriter getTokenWriter() {
        return writer;
    }

    public void writeStructureStart(QName name, QName type, Object a, Object b) throws IOException {
        writer.enter(name.getNamespaceURI(), name.getLocalPart());
        if (depth++ == 0) {
            if (soap12) {
                writer.writeAttribute(Namespaces.SOAP12_ENV_NS, "encodingStyle", encodingURI);
            }
            // declared once for the values inside
            writer.getPrefixForNamespace(XMLSchemaUtil.XSI_NS);
            writer.getPrefixForNamespace(XMLSchemaUtil.XSD_NS);
            writer.getPrefixForNamespace(encodingURI);
        }
        if (type != null) {
            writeType(type);
        }
    }

    public void writeStructureEnd() throws IOException {
        depth--;
        writer.leave();
    }

    /** Writes an element whose content is the QName <code>value</code>. */
    public void writeQName(QName element, Object a, QName value, Object b, Object c) throws IOException {
        writer.enter(element.getNamespaceURI(), element.getLocalPart());
        writer.writeContent(toString(value));
        writer.leave();
    }

    public void flush() throws IOException {
        writer.flush();
    }

    /** The prefixed form of a QName, declaring its prefix on the current element if needed. */
    public String toString(QName q) throws IOException {
        String ns = q.getNamespaceURI();
        return ns.length() == 0 ? q.getLocalPart() : writer.getPrefixForNamespace(ns) + ":" + q.getLocalPart();
    }

    public void writeType(QName type) throws IOException {
        writer.writeAttribute(XMLSchemaUtil.XSI_NS, "type", toString(type));
    }

    public void writeNil() throws IOException {
        writer.writeAttribute(XMLSchemaUtil.XSI_NS, "nil", "true");
    }

    public void writeId(String id) throws IOException {
        writer.writeAttribute(soap12 ? Constants.SOAP12_ENC_NS : "", "id", id);
    }

    public void writeRef(String id) throws IOException {
        if (soap12) {
            writer.writeAttribute(Constants.SOAP12_ENC_NS, "ref", id);
        } else {
            writer.writeAttribute("", "href", "#" + id);
        }
    }

    /**
     * Marks a multi-reference value as written in full.
     *
     * @return false if it was already
     */
    public boolean markWritten(String id) {
        return written.add(id);
    }

    /** xsi:type of an array without a named schema type: the encoding's Array. */
    public QName getArrayType() {
        return new QName(soap12 ? Constants.SOAP12_ENC_NS : XMLSchemaUtil.SOAPENC_NS, "Array");
    }

    /**
     * Writes the array attributes of <code>size</code> items of type <code>itemType</code>
     * (prefixed), <code>dims</code> = "[]" per array level of the items ("" for other items).
     */
    public void writeArrayAttributes(String itemType, String dims, int size) throws IOException {
        if (!soap12) {
            writer.writeAttribute(XMLSchemaUtil.SOAPENC_NS, "arrayType", itemType + dims + "[" + size + "]");
            return;
        }
        if (dims.length() == 0) {
            writer.writeAttribute(Constants.SOAP12_ENC_NS, "itemType", itemType);
        }
        writer.writeAttribute(Constants.SOAP12_ENC_NS, "arraySize", String.valueOf(size));
    }
}
