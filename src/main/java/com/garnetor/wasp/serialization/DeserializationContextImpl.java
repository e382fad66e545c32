package com.garnetor.wasp.serialization;

import java.util.Collections;
import java.util.Iterator;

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

    /** Attachment references (id -> Holder); none in a literal message. */
    public Iterator getRemoteReferences() {
        return Collections.EMPTY_MAP.entrySet().iterator();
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
