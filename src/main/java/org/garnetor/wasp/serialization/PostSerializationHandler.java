package org.garnetor.wasp.serialization;

/**
 * Hook run after the response is written.
 */
public interface PostSerializationHandler {
    public void serializationFinished(SerializationContext context);
}
