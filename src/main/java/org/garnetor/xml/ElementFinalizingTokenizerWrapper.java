package org.garnetor.xml;

import java.io.IOException;
import javax.xml.soap.SOAPElement;

/**
 * Passes the inner tokens through; when the inner tokenizer reaches END_DOCUMENT it first reports
 * END_TOKEN for <code>element</code> (closing Body, then Envelope), then END_DOCUMENT. The inner
 * tokenizer is not asked again after its END_DOCUMENT.
 */
public class ElementFinalizingTokenizerWrapper extends TokenizerWrapper {
    private final String localName;

    private final String namespace;

    /** 0 = passing the inner tokens, 1 = on the closing token, 2 = at the end. */
    private int phase;

    public ElementFinalizingTokenizerWrapper(Tokenizer inner, SOAPElement element) {
        super(inner);
        localName = element.getLocalName();
        namespace = element.getNamespaceURI();
    }

    public byte next() throws TokenizerException, IOException {
        if (phase == 0) {
            byte state = tokenizer.next();
            if (state != END_DOCUMENT) {
                return state;
            }
            phase = 1;
            return END_TOKEN;
        }
        if (phase == 1) {
            phase = 2;
            return END_DOCUMENT;
        }
        throw new TokenizerException("Already at the end of document");
    }

    public byte currentState() {
        return phase == 0 ? tokenizer.currentState() : phase == 1 ? END_TOKEN : END_DOCUMENT;
    }

    public String getLocalName() throws TokenizerException {
        return phase == 0 ? tokenizer.getLocalName() : ownName(localName);
    }

    public String getNamespace() throws TokenizerException {
        return phase == 0 ? tokenizer.getNamespace() : ownName(namespace);
    }

    public void readToken(Token token) throws TokenizerException, IOException {
        if (phase == 0) {
            tokenizer.readToken(token);
            return;
        }
        ownName(null);
        token.type = END_TOKEN;
        token.localName = localName;
        token.uri = namespace;
    }

    public String readContent() throws TokenizerException {
        if (phase != 0) {
            throw new TokenizerException("Not in CONTENT state");
        }
        return tokenizer.readContent();
    }

    public boolean whitespaceContent() throws TokenizerException {
        if (phase != 0) {
            throw new TokenizerException("Not in CONTENT state");
        }
        return tokenizer.whitespaceContent();
    }

    public int pushNewlyDeclaredPrefixes(DeclaredPrefixesStack prefixes) {
        return phase == 0 ? tokenizer.pushNewlyDeclaredPrefixes(prefixes) : 0;
    }

    /** @return value when on the closing token, else throws */
    private String ownName(String value) throws TokenizerException {
        if (phase != 1) {
            throw new TokenizerException("Must be in START_TOKEN or END_TOKEN state");
        }
        return value;
    }
}
