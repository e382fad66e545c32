package com.garnetor.wasp.serialization;

import java.io.IOException;
import javax.xml.namespace.QName;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.xml.Token;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;
import org.garnetor.xmlrpc.encoding.EncodingTokenWriter;

/**
 * Low-level tokenizer/serialization helpers shared by the serializers.
 */
public class SerializationHelper {
    public static byte nextNonWhitespace(Tokenizer tokenizer) throws TokenizerException, IOException {
        throw new UnsupportedOperationException();
    }

    public static String getId(Token token) {
        throw new UnsupportedOperationException();
    }

    public static void serialize(TokenWriter writer, Object value, SerializationContext context) throws IOException {
        throw new UnsupportedOperationException();
    }

    public static void serialize(EncodingTokenWriter writer, Object value, QName name, SerializationContext context) throws IOException {
        throw new UnsupportedOperationException();
    }
}
