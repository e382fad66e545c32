package com.garnetor.wasp.serialization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.xml.schema.Type;

/**
 * State of one request deserialization: the schema stack and the service's class loader.
 * Literal XML has no id/href references; SOAP encoding (multirefs) and attachment references
 * add theirs.
 */
class DeserializationContextImpl extends SchemaContextImpl implements DeserializationContext {
    private ClassLoader classLoader;

    public void setClassLoader(ClassLoader loader) {
        classLoader = loader;
    }

    ClassLoader getClassLoader() {
        return classLoader;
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

    public void resolveLocalReferences() {
    }

    /** @return null: no element was referenced by that id */
    public Class getReferencedClass(String id) {
        return null;
    }

    public Type getReferencedSchemaType(String id) {
        return null;
    }
}
