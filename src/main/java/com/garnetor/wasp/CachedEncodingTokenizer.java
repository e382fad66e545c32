package com.garnetor.wasp;

import com.garnetor.xmlrpc.encoding.SoapEncodingTokenizer;

import java.util.ArrayList;
import java.util.List;

import org.garnetor.xmlrpc.MessageProcessingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;

/**
 * A value copied out of an encoding tokenizer, to be read later (a multi-reference element read
 * before the reference that gives its type). It replays the value's tokens and then reports 0.
 */
public class CachedEncodingTokenizer extends SoapEncodingTokenizer {
    private final List values = new ArrayList();
    private int position;

    /**
     * Copies the value <code>source</code> is on (a {@link SoapEncodingTokenizer}), moves the
     * source to the token after it, and positions this cache on the value's first token.
     */
    public void fill(EncodingTokenizer source) throws MessageProcessingException {
        SoapEncodingTokenizer s = (SoapEncodingTokenizer) source;
        current = s.current();
        values.add(current);
        for (int depth = current.code == 1 ? 1 : 0; depth > 0;) {
            int code = s.next();
            if (code == 0) {
                throw new MessageProcessingException("Unexpected end of element " + current.name);
            }
            depth += code == 1 ? 1 : code == 2 ? -1 : 0;
            values.add(s.current());
        }
        s.next();
        position = 0;
    }

    public int next() {
        if (position < values.size()) {
            position++;
        }
        current = position < values.size() ? (Value) values.get(position) : new Value();
        return current.code;
    }
}
