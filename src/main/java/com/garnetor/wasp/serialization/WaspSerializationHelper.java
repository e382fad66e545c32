package com.garnetor.wasp.serialization;

import com.garnetor.debug.Category;
import com.garnetor.xmlrpc.encoding.SoapEncodingTokenWriter;
import com.garnetor.xmlrpc.encoding.SoapEncodingTokenizer;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.namespace.QName;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.wsdl.SOAPMethodInfo;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.MessageCreatingException;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenWriter;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;
import org.w3c.dom.Element;

/**
 * Java↔XML conversion for one parameter (literal and encoded), holder filling, multiref pre-scan,
 * and mapping-file lookup. The literal (Tokenizer/TokenWriter) members convert as
 * {@link LiteralCodec} describes, the SOAP encoding ones as {@link EncodedCodec}.
 */
public class WaspSerializationHelper {
    private static final Category log = Category.getCategory("com.garnetor.wasp.serialization.WaspSerializationHelper");

    /** Forgets the bean properties cached per class (classes of undeployed packages). */
    public static void clearProperties() {
        LiteralCodec.clearProperties();
    }

    /**
     * @return the root element of the XMAP mapping file of a class (the resource
     *         <code>&lt;simple class name&gt;.xmap</code> beside the class), or null if it has none
     */
    public static Element getMappingFile(Class serviceClass) {
        String name = serviceClass.getName();
        InputStream in = serviceClass.getResourceAsStream(name.substring(name.lastIndexOf('.') + 1) + ".xmap");
        if (in == null) {
            return null;
        }
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            return dbf.newDocumentBuilder().parse(in).getDocumentElement();
        } catch (Exception e) {
            log.error("Cannot read the mapping file of " + name, e);
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }

    /**
     * Maps an XML name to a Java name (JAX-RPC style): '-', '.' and ':' are dropped and the next
     * letter is upper-cased; the first letter is lower-cased.
     */
    public static String mapElementName(String xmlName) {
        StringBuffer sb = new StringBuffer(xmlName.length());
        boolean upper = false;
        for (int i = 0; i < xmlName.length(); i++) {
            char c = xmlName.charAt(i);
            if (c == '-' || c == '.' || c == ':') {
                upper = sb.length() > 0;
            } else {
                sb.append(upper ? Character.toUpperCase(c) : sb.length() == 0 ? Character.toLowerCase(c) : c);
                upper = false;
            }
        }
        return sb.toString();
    }

    /**
     * Reads the element the tokenizer is on (START_TOKEN) into an instance of
     * <code>javaType</code>; ends on its END_TOKEN.
     *
     * @param schemaElement the element declaration, or null for a <code>type=</code> part (the
     *                      element then has the tokenizer's name and <code>schemaType</code>)
     */
    public static Object deserialize(Tokenizer tokenizer, Class javaType, DeserializationContext context, Type schemaType, Member schemaElement) throws MessageProcessingException {
        try {
            SchemaContext sc = context instanceof SchemaContext ? (SchemaContext) context : new DeserializationContextImpl();
            Member m = schemaElement;
            if (m == null) {
                m = new Member(new QName(tokenizer.getNamespace(), tokenizer.getLocalName()), schemaType, true);
            }
            SchemaContext.State s = sc.putMember(m);
            Object value = LiteralCodec.readCurrent(tokenizer, javaType, sc,
                                                    context instanceof SchemaContextImpl ? ((SchemaContextImpl) context).getSchema() : null);
            sc.leave(s);
            return value;
        } catch (MessageProcessingException e) {
            throw e;
        } catch (Exception e) {
            throw failure(javaType, e);
        }
    }

    /**
     * Reads the SOAP-encoded value the tokenizer is on (code 1 or 4) into an instance of
     * <code>javaType</code>; ends on its last token (2 or the same 4). A reference (href/ref) to a
     * value not read yet returns an {@link org.garnetor.wasp.serialization.Reference} that
     * <code>resolveLocalReferences</code> fills.
     *
     * @param schemaElement the accessor's declaration, or null (<code>schemaType</code> is used)
     */
    public static Object deserialize(EncodingTokenizer tokenizer, Class javaType, DeserializationContext context, Type schemaType, Member schemaElement) throws MessageProcessingException {
        try {
            Type type = schemaElement != null && schemaElement.getType() != null ? schemaElement.getType() : schemaType;
            return EncodedCodec.read((SoapEncodingTokenizer) tokenizer, javaType, (DeserializationContextImpl) context, type);
        } catch (MessageProcessingException e) {
            throw e;
        } catch (Exception e) {
            throw failure(javaType, e);
        }
    }

    private static DeserializationException failure(Class javaType, Exception e) {
        DeserializationException de = new DeserializationException("Cannot deserialize " + javaType.getName() + ": " + e);
        de.initCause(e);
        return de;
    }

    /** Reads the element the tokenizer is on into the <code>value</code> of a JAX-RPC holder. */
    public static void deserializeHolder(Tokenizer tokenizer, Object holder, DeserializationContext context, Type schemaType, Member schemaElement) throws MessageProcessingException {
        Object value = deserialize(tokenizer, JaxRPC.getHolderValueClass(holder), context, schemaType, schemaElement);
        JaxRPC.setHolderValue(holder, value);
    }

    /** Reads the SOAP-encoded value the tokenizer is on into the <code>value</code> of a JAX-RPC holder. */
    public static void deserializeHolder(EncodingTokenizer tokenizer, Object holder, DeserializationContext context, Type schemaType, Member schemaElement) throws MessageProcessingException {
        Object value = deserialize(tokenizer, JaxRPC.getHolderValueClass(holder), context, schemaType, schemaElement);
        try {
            if (value instanceof HrefReference) {
                ((HrefReference) value).fixup(holder, null);
            } else {
                JaxRPC.setHolderValue(holder, value);
            }
        } catch (Exception e) {
            throw new MessageProcessingException(e);
        }
    }

    /**
     * Multi-reference pre-scan of an output value: adds a {@link MultirefHandler.MultirefHolder}
     * to the context for each bean and array of the value graph; those met twice get an id.
     *
     * @param name not used
     */
    public static void grabReferences(Object value, SerializationContext context, Member element, Type type, QName name) throws MessageCreatingException {
        if (context instanceof SerializationContextImpl) {
            Type t = type == null && element != null ? element.getType() : type;
            EncodedCodec.grab(value, t, ((SerializationContextImpl) context).multirefs);
        }
    }

    /**
     * Writes one part value as the element <code>elementName</code>: the part's output element
     * declaration when it has that name, else an element of the part's output type. Null is
     * written as xsi:nil.
     *
     * @param typeName not used (the part's type is used)
     * @param flag     not used
     */
    public static void writeParam(TokenWriter writer, Object value, SOAPMethodInfo.PartInfo part, SerializationContext context, QName typeName, QName elementName, boolean flag) throws IOException, MessageCreatingException {
        Member m = part.outSchemaElement;
        if (m == null || !elementName.equals(m.getName())) {
            m = new Member(elementName, part.outSchemaType, true);
        }
        SchemaContext.State s = context.putMember(m);
        LiteralCodec.writeCurrent(writer, value, context, null);
        context.leave(s);
    }

    /**
     * Writes one part value SOAP-encoded as the element <code>elementName</code> of the part's
     * output type, with xsi:type; a multi-reference value as a reference (or, inline, in full
     * with its id the first time).
     *
     * @param typeName not used (the part's type is used)
     * @param flag     not used
     */
    public static void writeParam(EncodingTokenWriter writer, Object value, SOAPMethodInfo.PartInfo part, SerializationContext context, QName typeName, QName elementName, boolean flag) throws IOException, MessageCreatingException {
        Member m = part.outSchemaElement;
        Type type = m != null && elementName.equals(m.getName()) ? m.getType() : part.outSchemaType;
        EncodedCodec.write((SoapEncodingTokenWriter) writer, elementName, value, type, context, null);
    }
}
