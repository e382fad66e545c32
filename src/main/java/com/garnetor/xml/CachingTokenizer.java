package com.garnetor.xml;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;
import org.garnetor.xml.TokenizerWrapper;

/**
 * Replays a cached element subtree from its START (so <code>readToken</code> returns the start
 * tag with attributes). Until {@link #fillCache()} it passes calls to the source.
 */
public class CachingTokenizer extends TokenizerWrapper {
    private final Tokenizer source;

    public CachingTokenizer(Tokenizer source) {
        super(source);
        this.source = source;
    }

    /**
     * Copies the element the source is on (START_TOKEN), with the prefixes in scope; leaves the
     * source on its END_TOKEN and this tokenizer on the copy's START_TOKEN.
     */
    public void fillCache() throws TokenizerException {
        try {
            tokenizer = new Element2Tokenizer(getDOMRepresentation(source,
                    DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()));
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e.toString());
        }
    }
}
