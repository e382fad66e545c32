package org.garnetor.xml.schema;

import com.garnetor.xml.schema.util.XMLSchemaUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import javax.xml.namespace.QName;

/**
 * A parsed schema set (types and elements of the port's messages): the global elements, types and
 * attributes of every schema given to one SchemaParser, plus the built-in types of the XSD 2001
 * and 1999 namespaces and of SOAP encoding (soapenc:Array, soapenc:arrayType...), all found by
 * QName.
 */
public class Schema {
    private static final String[] SIMPLE_NAMES = { "string", "normalizedString", "token", "language", "Name",
            "NCName", "NMTOKEN", "NMTOKENS", "ID", "IDREF", "IDREFS", "ENTITY", "ENTITIES", "boolean", "float",
            "double", "decimal", "integer", "nonPositiveInteger", "negativeInteger", "long", "int", "short", "byte",
            "nonNegativeInteger", "unsignedLong", "unsignedInt", "unsignedShort", "unsignedByte", "positiveInteger",
            "duration", "dateTime", "time", "date", "gYearMonth", "gYear", "gMonthDay", "gDay", "gMonth", "hexBinary",
            "base64Binary", "anyURI", "QName", "NOTATION", "anySimpleType" };
    private static final String[] SIMPLE_NAMES_1999 = { "timeInstant", "timeDuration", "recurringDuration",
            "binary", "uriReference" };

    private final Map types = new HashMap();
    private final Map elements = new HashMap();
    private final Map attributes = new HashMap();
    private final Set namespaces = new HashSet();

    /** An empty schema set holding only the built-in types. */
    public Schema() {
        String[] nss = { XMLSchemaUtil.XSD_NS, XMLSchemaUtil.XSD1999_NS, XMLSchemaUtil.SOAPENC_NS };
        for (int i = 0; i < nss.length; i++) {
            for (int j = 0; j < SIMPLE_NAMES.length; j++) {
                addBuiltIn(nss[i], SIMPLE_NAMES[j], Type.SIMPLE);
            }
            addBuiltIn(nss[i], "anyType", Type.ANY);
        }
        for (int j = 0; j < SIMPLE_NAMES_1999.length; j++) {
            addBuiltIn(XMLSchemaUtil.XSD1999_NS, SIMPLE_NAMES_1999[j], Type.SIMPLE);
        }
        addBuiltIn(XMLSchemaUtil.XSD1999_NS, "ur-type", Type.ANY);
        addBuiltIn(XMLSchemaUtil.SOAPENC_NS, "base64", Type.SIMPLE);
        addBuiltIn(XMLSchemaUtil.SOAPENC_NS, "Struct", Type.ANY);
        Type array = addBuiltIn(XMLSchemaUtil.SOAPENC_NS, "Array", Type.SEQUENCE);
        array.encodedArray = true;
        array.arrayItemType = getType(new QName(XMLSchemaUtil.XSD_NS, "anyType"));
        Type string = getType(new QName(XMLSchemaUtil.XSD_NS, "string"));
        addAttribute(new Attribute(new QName(XMLSchemaUtil.SOAPENC_NS, "arrayType"), string));
        addAttribute(new Attribute(new QName(XMLSchemaUtil.SOAPENC_NS, "offset"), string));
    }

    private Type addBuiltIn(String ns, String local, short kind) {
        Type t = new Type(new QName(ns, local), kind, null, 1, 1);
        t.builtIn = true;
        addType(t);
        return t;
    }

    /**
     * Namespace URIs of the schema set: the target namespaces, the XSD namespace of each schema
     * element and the namespaces of the types, elements and attributes referred to; never null.
     */
    public Set getNamespaces() {
        return namespaces;
    }

    void addNamespace(String namespaceURI) {
        if (namespaceURI != null && namespaceURI.length() > 0) {
            namespaces.add(namespaceURI);
        }
    }

    /** The global type (or built-in type) of that name, or null. */
    public Type getType(QName name) {
        return (Type) types.get(name);
    }

    /** The global element declaration of that name, or null. */
    public Member getElement(QName name) {
        return (Member) elements.get(name);
    }

    /** The global attribute declaration of that name, or null. */
    public Attribute getAttribute(QName name) {
        return (Attribute) attributes.get(name);
    }

    void addType(Type type) {
        types.put(type.getName(), type);
    }

    void addElement(Member element) {
        elements.put(element.getName(), element);
    }

    void addAttribute(Attribute attribute) {
        attributes.put(attribute.getName(), attribute);
    }

    public String toString() {
        return "Schema" + namespaces;
    }
}
