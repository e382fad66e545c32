package com.garnetor.wasp.serialization;

import java.util.Map;
import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.SerializationRepository;

/**
 * Implementation of the serialization repository; also the deployment target for
 * <code>serialization</code>/<code>faultSerialization</code> entries.
 */
public class SerializationRepositoryImpl implements SerializationRepository {
    public String createSerialization() {
        throw new UnsupportedOperationException();
    }

    public void addSerialization(Configurable entry) {
        throw new UnsupportedOperationException();
    }

    public void removeSerialization(String name) {
        throw new UnsupportedOperationException();
    }

    public void addFaultSerialization(Configurable entry) {
        throw new UnsupportedOperationException();
    }

    public void removeFaultSerialization(String name) {
        throw new UnsupportedOperationException();
    }

    public DeserializationContext createDeserializationContext(String serializationID, String encodingURI) {
        throw new UnsupportedOperationException();
    }

    public void releaseDeserializationContext(DeserializationContext context) {
        throw new UnsupportedOperationException();
    }

    public Map getNamespaceLocationMap(String serializationID, String encodingURI) {
        throw new UnsupportedOperationException();
    }

    public SerializationContext createSerializationContext(String serializationID, String encodingURI) {
        throw new UnsupportedOperationException();
    }

    public void releaseSerializationContext(SerializationContext context) {
        throw new UnsupportedOperationException();
    }
}
