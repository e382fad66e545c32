/*
 * Holds the schema of one message and forwards every schema-navigation call to a SchemaHandler, so
 * subclasses inherit its stack of members and constructs. setSchema swaps in a fresh handler that
 * is initialized and bound to the new schema, which drops any navigation state pushed before the
 * call. Callers pass the State returned by putMember, putSchemaConstruct or enterCurrentMember
 * back to leave to pop what they pushed.
 */
package com.garnetor.wasp.serialization;

import com.garnetor.wasp.serialization.wsdl.SchemaHandler;

import javax.xml.namespace.QName;

import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.Schema;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.Type;

/**
 * Base of the serialization and deserialization contexts: the schema navigation stack of one
 * message, delegated to a {@link SchemaHandler} made anew for each schema set.
 */
abstract class SchemaContextImpl implements SchemaContext {
    /**
     * Until setSchema runs, this handler has had neither init nor setSchema called on it.
     */
    private SchemaHandler handler = new SchemaHandler();
    private Schema schema;

    /** Sets the schema of the message; the flag is not used. */
    public void setSchema(Schema schema, boolean flag) {
        this.schema = schema;
        // A new handler rather than a reused one, so no stack left over from an earlier schema
        // survives.
        handler = new SchemaHandler();
        // init must come before setSchema on the fresh handler.
        handler.init();
        handler.setSchema(schema);
    }

    /**
     * Package-private; WaspSerializationHelper hands this to LiteralCodec.readCurrent, and it is
     * null if setSchema was never called.
     */
    Schema getSchema() {
        return schema;
    }

    public SchemaContext.State putMember(Member member) {
        return handler.putMember(member);
    }

    public SchemaContext.State putSchemaConstruct(SchemaConstruct construct) {
        return handler.putSchemaConstruct(construct);
    }

    public SchemaContext.State enterCurrentMember() {
        return handler.enterCurrentMember();
    }

    /**
     * The state must be one returned by a put or enter call on the current handler; one from a
     * handler replaced by setSchema belongs to the discarded stack.
     */
    public void leave(SchemaContext.State state) {
        handler.leave(state);
    }

    public Member getCurrentMember() {
        return handler.getCurrentMember();
    }

    public SchemaConstruct getCurrentSchemaConstruct() {
        return handler.getCurrentSchemaConstruct();
    }

    public Member nextMember() {
        return handler.nextMember();
    }

    public SchemaConstruct nextSchemaConstruct() {
        return handler.nextSchemaConstruct();
    }

    public SchemaConstruct nextSchemaConstruct(String namespaceURI, String localPart) {
        return handler.nextSchemaConstruct(namespaceURI, localPart);
    }

    public void replaceTopMember(QName name, Type type) {
        handler.replaceTopMember(name, type);
    }

    public Type replaceTopMemberType(Type type) {
        return handler.replaceTopMemberType(type);
    }

    public boolean typeOfCurrentConstructReplaced() {
        return handler.typeOfCurrentConstructReplaced();
    }

    public Type getOriginalType() {
        return handler.getOriginalType();
    }

    public Type getCurrentConstructSchemaType() {
        return handler.getCurrentConstructSchemaType();
    }

    public QName getCurrentConstructName() {
        return handler.getCurrentConstructName();
    }

    public SchemaConstruct.ConstructType getCurrentConstructType() {
        return handler.getCurrentConstructType();
    }

    public void replaceTopSchemaConstruct(SchemaConstruct construct) {
        handler.replaceTopSchemaConstruct(construct);
    }

    public boolean isCurrentConstructArray() {
        return handler.isCurrentConstructArray();
    }
}
