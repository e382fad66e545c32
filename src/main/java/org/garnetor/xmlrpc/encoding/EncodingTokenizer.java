package org.garnetor.xmlrpc.encoding;

import org.garnetor.xml.Tokenizer;
import org.garnetor.xmlrpc.MessageProcessingException;

/**
 * SOAP-encoding view over a Tokenizer (structs, arrays, id/href). The first <code>next()</code>
 * after <code>setInput</code> reports the element the underlying tokenizer is already on.
 */
public interface EncodingTokenizer {
    public void setInput(Tokenizer tokenizer, Object unused);

    public int next() throws MessageProcessingException;

    public int getCurrentToken() throws MessageProcessingException;

    public String getTokenName() throws MessageProcessingException;

    public String getTokenNamespaceURI() throws MessageProcessingException;

    public String getID() throws MessageProcessingException;
}
