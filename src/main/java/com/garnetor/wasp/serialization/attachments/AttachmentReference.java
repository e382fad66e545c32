package com.garnetor.wasp.serialization.attachments;

/**
 * Holder whose object value is a <code>MessageAttachment</code> (JI 457-463:
 * <code>attachmentReferenceClass.isAssignableFrom(holder.getValueClass())</code> style test).
 * Must exist at run time: <code>classForName</code> turns its absence into NoClassDefFoundError.
 */
public class AttachmentReference implements org.garnetor.wasp.types.Holder {
    public Class getValueClass() {
        throw new UnsupportedOperationException();
    }

    public Object getObjectValue() {
        throw new UnsupportedOperationException();
    }

    public void setObjectValue(Object value) {
        throw new UnsupportedOperationException();
    }
}
