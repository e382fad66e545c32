package com.garnetor.wasp.serialization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.garnetor.wasp.serialization.SerializationContext;

/**
 * State of one response serialization: the schema stack and the multi-reference values
 * ({@link MultirefHandler.MultirefHolder}s, collected by the SOAP encoding's pre-scan).
 */
class SerializationContextImpl extends SchemaContextImpl implements SerializationContext, MultirefHandler {
    /** MultirefHolders, in the order they are written. */
    final List multirefs = new ArrayList();
    private boolean multirefsInline;

    public void clearMultirefs() {
        multirefs.clear();
    }

    public Iterator getReferencesIterator() {
        return multirefs.iterator();
    }

    public Iterator getPostSerializationHandlers() {
        return Collections.EMPTY_LIST.iterator();
    }

    /** MessageAttachments written (as href references), in order. */
    final List attachments = new ArrayList();

    /** @return the MessageAttachments written so far */
    public Iterator getAttachments() {
        return attachments.iterator();
    }

    /** JavaInvoker calls this before it writes the multirefs; no serialization step depends on it. */
    public void setSerializingMultirefs(boolean serializing) {
    }

    public void setMultirefsInline(boolean inline) {
        multirefsInline = inline;
    }

    public boolean isMultirefsInline() {
        return multirefsInline;
    }
}
