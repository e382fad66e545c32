package org.garnetor.wasp.serialization;

/**
 * Hook run after all parameters are read.
 */
public interface PostDeserializationHandler {
    public void deserializationFinished(DeserializationContext context);
}
