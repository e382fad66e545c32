package com.garnetor.xmlrpc.encoding;

import org.garnetor.config.Configurable;
import org.garnetor.xmlrpc.encoding.EncodingTokenWriter;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;
import org.garnetor.xmlrpc.encoding.NoSuchEncodingException;

/**
 * Registry of SOAP encodings (e.g. SOAP 1.1/1.2 encoding) and factory of their
 * tokenizers/writers.
 */
public interface EncodingRepository {
    public EncodingTokenizer getEncodingTokenizer(String encodingId, String encodingURI);

    public EncodingTokenWriter getEncodingTokenWriter(String encodingId, String encodingURI) throws NoSuchEncodingException;

    public void addEncoding(Configurable entry);

    public void removeEncoding(String name);
}
