package com.garnetor.wasp;

import java.io.IOException;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;

/**
 * Copies the value the source is on (whole subtree) into memory; afterwards the source is already
 * on the token after that value (JI 1028 reads <code>getCurrentToken()</code> without
 * <code>next()</code>), and the cache is positioned on the value's first token so
 * <code>getID()</code> and <code>WaspSerializationHelper.deserialize(cached,…)</code> work.
 */
public class CachedEncodingTokenizer implements EncodingTokenizer {
    public CachedEncodingTokenizer() {
        throw new UnsupportedOperationException();
    }

    public void fill(EncodingTokenizer source) throws MessageProcessingException, IOException {
        throw new UnsupportedOperationException();
    }

    public void setInput(Tokenizer tokenizer, Object unused) {
        throw new UnsupportedOperationException();
    }

    public int next() throws MessageProcessingException {
        throw new UnsupportedOperationException();
    }

    public int getCurrentToken() throws MessageProcessingException {
        throw new UnsupportedOperationException();
    }

    public String getTokenName() throws MessageProcessingException {
        throw new UnsupportedOperationException();
    }

    public String getTokenNamespaceURI() throws MessageProcessingException {
        throw new UnsupportedOperationException();
    }

    public String getID() throws MessageProcessingException {
        throw new UnsupportedOperationException();
    }
}
