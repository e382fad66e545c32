package org.garnetor.xml.schema;

/**
 * Creates schema parsers.
 */
public interface SchemaFactory {
    public SchemaParser newSchemaParser();
}
