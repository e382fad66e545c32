package org.garnetor.xml.schema;

/**
 * Schema parsing/resolution failure (declared by JI 947, 1012; caught 664).
 */
public class SchemaException extends Exception {
    private static final long serialVersionUID = 1L;

    public SchemaException(String message) {
        super(message);
    }

    public SchemaException(String message, Throwable cause) {
        super(message, cause);
    }
}
