package org.garnetor.xml;

import java.io.IOException;
import java.util.Map;
import javax.xml.namespace.QName;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds a DOM copy of the element the tokenizer is on (static helper), and wraps another
 * tokenizer.
 */
public class TokenizerWrapper implements Tokenizer {
    public static Element getDOMRepresentation(Tokenizer tokenizer, Document doc) throws TokenizerException {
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
