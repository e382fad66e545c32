package com.garnetor.wasp.serialization;

import com.garnetor.xmlrpc.encoding.SoapEncodingTokenWriter;

import java.io.IOException;
import java.util.Iterator;

import javax.xml.namespace.QName;

import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.xml.Token;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;
import org.garnetor.xmlrpc.Constants;
import org.garnetor.xmlrpc.MessageCreatingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenWriter;

/**
 * Low-level tokenizer/serialization helpers shared by the serializers.
 */
public class SerializationHelper {

    /** Moves to the next token that is not whitespace content; returns its state. */
    public static byte nextNonWhitespace(Tokenizer tokenizer) throws TokenizerException, IOException {
        byte state = tokenizer.next();
        while (state == Tokenizer.CONTENT && tokenizer.whitespaceContent()) {
            state = tokenizer.next();
        }
        return state;
    }

    /** @return the <code>id</code> attribute (unqualified, or of SOAP 1.2 encoding) of a start token, or null */
    public static String getId(Token token) {
        for (int i = 0; i < token.getAttributeCount(); i++) {
            String uri = token.getAttributeNamespace(i);
            if ("id".equals(token.getAttributeLocalName(i))
                && (uri == null || uri.length() == 0 || Constants.SOAP12_ENC_NS.equals(uri))) {
                return token.getAttributeValue(i);
            }
        }
        return null;
    }

    /**
     * Writes <code>value</code> as the construct on top of the context (literal XML), with the id
     * the context's multi-references give it, if any.
     */
    public static void serialize(TokenWriter writer, Object value, SerializationContext context) throws IOException {
        String id = null;
        if (context instanceof MultirefHandler) {
            for (Iterator i = ((MultirefHandler) context).getReferencesIterator(); i.hasNext();) {
                MultirefHandler.MultirefHolder h = (MultirefHandler.MultirefHolder) i.next();
                if (h.value == value) {
                    id = h.id;
                }
            }
        }
        try {
            LiteralCodec.writeCurrent(writer, value, context, id);
        } catch (MessageCreatingException e) {
            throw ioException(e);
        }
    }

    /**
     * Writes <code>value</code> SOAP-encoded, in full, as the construct on top of the context (or
     * as the element <code>name</code> if given), with the id the context's multi-references give it.
     */
    public static void serialize(EncodingTokenWriter writer, Object value, QName name, SerializationContext context) throws IOException {
        String id = null;
        if (context instanceof MultirefHandler) {
            for (Iterator i = ((MultirefHandler) context).getReferencesIterator(); i.hasNext();) {
                MultirefHandler.MultirefHolder h = (MultirefHandler.MultirefHolder) i.next();
                if (h.value == value && h.id != null) {
                    id = h.id;
                    ((SoapEncodingTokenWriter) writer).markWritten(id);
                }
            }
        }
        try {
            EncodedCodec.write((SoapEncodingTokenWriter) writer, name != null ? name : context.getCurrentConstructName(),
                               value, context.getCurrentConstructSchemaType(), context, id);
        } catch (MessageCreatingException e) {
            throw ioException(e);
        }
    }

    private static IOException ioException(MessageCreatingException e) {
        IOException io = new IOException(e.getMessage());
        io.initCause(e);
        return io;
    }
}
