package com.garnetor.xml.schema.util;

import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.Type;

/**
 * Static navigation helpers over the schema model (follow <code>ref=</code>, list particles,
 * detect array types).
 */
public class XMLSchemaUtil {
    public static SchemaConstruct[] getAllSubconstructs(Type type) {
        throw new UnsupportedOperationException();
    }

    public static Type getConstructType(SchemaConstruct construct) {
        throw new UnsupportedOperationException();
    }

    public static Member dereferenceMember(Member member) {
        throw new UnsupportedOperationException();
    }

    public static org.garnetor.xml.schema.Attribute dereferenceAttribute(org.garnetor.xml.schema.Attribute attribute) {
        throw new UnsupportedOperationException();
    }

    public static Type dereferenceType(Type type) {
        throw new UnsupportedOperationException();
    }

    public static boolean isArray(Type type) {
        throw new UnsupportedOperationException();
    }
}
