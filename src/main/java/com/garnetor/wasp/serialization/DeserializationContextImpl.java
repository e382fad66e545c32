package com.garnetor.wasp.serialization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.xml.schema.Type;

/**
 * State of one request deserialization: the schema stack.
 * Literal XML has no id/href references; SOAP encoding keeps its multi-references in
 * {@link #references}.
 */
class DeserializationContextImpl extends SchemaContextImpl implements DeserializationContext {
    /** SOAP encoding multi-references: id -> {@link HrefReference} */
    final Map references = new HashMap();

    /** JavaInvoker hands the service's class loader; each deserialize call is given its Java type, so none is kept. */
    public void setClassLoader(ClassLoader loader) {
    }

    public Iterator getPostDeserializationHandlers() {
        return Collections.EMPTY_LIST.iterator();
    }

    /** Attachment references read so far: Map.Entry (attachment id -> AttachmentReference). */
    final List remoteReferences = new ArrayList();

    /** Attachment references (Map.Entry id -> Holder) of the elements read. */
    public Iterator getRemoteReferences() {
        return remoteReferences.iterator();
    }

    /** @throws DeserializationException if a reference has no element with its id */
    public void resolveLocalReferences() throws DeserializationException {
        HrefReference.checkResolved(references);
    }

    /** @return the Java class a reference to that id expects, null if none was read */
    public Class getReferencedClass(String id) {
        HrefReference r = (HrefReference) references.get(id);
        return r == null ? null : r.javaClass;
    }

    public Type getReferencedSchemaType(String id) {
        HrefReference r = (HrefReference) references.get(id);
        return r == null ? null : r.type;
    }
}
