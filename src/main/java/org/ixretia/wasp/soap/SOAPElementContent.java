package org.ixretia.wasp.soap;

import org.garnetor.xml.Tokenizer;

/**
 * Element whose content is supplied lazily by a tokenizer.
 */
public interface SOAPElementContent {
    public void setContent(Tokenizer content);
}
