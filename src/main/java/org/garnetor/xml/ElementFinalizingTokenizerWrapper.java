package org.garnetor.xml;

import java.io.IOException;
import java.util.Map;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPElement;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Passes the inner tokens through; when the inner tokenizer reaches END_DOCUMENT it first reports
 * END_TOKEN for <code>element</code> (closing Body, then Envelope).
 */
public class ElementFinalizingTokenizerWrapper extends TokenizerWrapper {
    public ElementFinalizingTokenizerWrapper(Tokenizer inner, SOAPElement element) {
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
