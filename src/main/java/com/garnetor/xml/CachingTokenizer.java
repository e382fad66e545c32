package com.garnetor.xml;

import java.io.IOException;
import java.util.Map;
import javax.xml.namespace.QName;
import org.garnetor.xml.DeclaredPrefixesStack;
import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Replays a cached element subtree from its START (so <code>readToken</code> returns the start
 * tag with attributes).
 */
public class CachingTokenizer implements Tokenizer {
    public CachingTokenizer(Tokenizer source) {
        throw new UnsupportedOperationException();
    }

    public void fillCache() throws TokenizerException, IOException {
        throw new UnsupportedOperationException();
    }

    public String getLocalName() throws TokenizerException {
        throw new UnsupportedOperationException();
    }

    public String getNamespace() throws TokenizerException {
        throw new UnsupportedOperationException();
    }

    public String getNamespaceForPrefix(String prefix) {
        throw new UnsupportedOperationException();
    }

    public QName parseQName(String qName) {
        throw new UnsupportedOperationException();
    }

    public byte next() throws TokenizerException, IOException {
        throw new UnsupportedOperationException();
    }

    public byte currentState() {
        throw new UnsupportedOperationException();
    }

    public String readContent() throws TokenizerException {
        throw new UnsupportedOperationException();
    }

    public void readToken(Token token) throws TokenizerException, IOException {
        throw new UnsupportedOperationException();
    }

    public boolean whitespaceContent() throws TokenizerException {
        throw new UnsupportedOperationException();
    }

    public Map getCurrentPrefixMap() {
        throw new UnsupportedOperationException();
    }

    public int pushNewlyDeclaredPrefixes(DeclaredPrefixesStack prefixes) {
        throw new UnsupportedOperationException();
    }

    public Element getDOMRepresentation(Document doc) throws TokenizerException {
        throw new UnsupportedOperationException();
    }
}
