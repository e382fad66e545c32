package com.garnetor.wasp.serialization;

import java.io.IOException;
import javax.xml.namespace.QName;
import org.garnetor.wasp.serialization.DeserializationContext;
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
 * and mapping-file lookup.
 */
public class WaspSerializationHelper {
    public static void clearProperties() {
        throw new UnsupportedOperationException();
    }

    public static Element getMappingFile(Class serviceClass) {
        throw new UnsupportedOperationException();
    }

    public static String mapElementName(String xmlName) {
        throw new UnsupportedOperationException();
    }

    public static Object deserialize(Tokenizer tokenizer, Class javaType, DeserializationContext context, Type schemaType, Member schemaElement) throws MessageProcessingException {
        throw new UnsupportedOperationException();
    }

    public static Object deserialize(EncodingTokenizer tokenizer, Class javaType, DeserializationContext context, Type schemaType, Member schemaElement) throws MessageProcessingException {
        throw new UnsupportedOperationException();
    }

    public static void deserializeHolder(Tokenizer tokenizer, Object holder, DeserializationContext context, Type schemaType, Member schemaElement) throws MessageProcessingException {
        throw new UnsupportedOperationException();
    }

    public static void deserializeHolder(EncodingTokenizer tokenizer, Object holder, DeserializationContext context, Type schemaType, Member schemaElement) throws MessageProcessingException {
        throw new UnsupportedOperationException();
    }

    public static void grabReferences(Object value, SerializationContext context, Member element, Type type, QName name) {
        throw new UnsupportedOperationException();
    }

    public static void writeParam(TokenWriter writer, Object value, SOAPMethodInfo.PartInfo part, SerializationContext context, QName typeName, QName elementName, boolean flag) throws IOException, MessageCreatingException {
        throw new UnsupportedOperationException();
    }

    public static void writeParam(EncodingTokenWriter writer, Object value, SOAPMethodInfo.PartInfo part, SerializationContext context, QName typeName, QName elementName, boolean flag) throws IOException, MessageCreatingException {
        throw new UnsupportedOperationException();
    }
}
