package org.garnetor.wasp.serialization;

import java.util.Iterator;

/**
 * State of one response serialization (schema stack, multirefs, attachments, post handlers).
 */
public interface SerializationContext extends SchemaContext {
    public void clearMultirefs();

    public void setSchema(org.garnetor.xml.schema.Schema schema, boolean flag);

    public Iterator getPostSerializationHandlers();

    public Iterator getAttachments();

    public void setSerializingMultirefs(boolean serializing);

    public void setMultirefsInline(boolean inline);

    public boolean isMultirefsInline();
}
