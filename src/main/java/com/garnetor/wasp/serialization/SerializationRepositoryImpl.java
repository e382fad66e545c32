/*
 * Keeps serialization and fault-serialization configuration entries by name and hands out a fresh
 * context per message. load publishes this repository and a new SchemaFactory as initial
 * references, and destroy empties both entry maps. Context creation ignores the serialization id
 * and encoding URI, and the release methods do nothing, so contexts are never pooled or reused.
 * Ids from createSerialization come from a counter guarded by the instance lock, separate from the
 * lock on the maps.
 */
package com.garnetor.wasp.serialization;

import com.garnetor.debug.Category;
import com.garnetor.wasp.InitialReferencesRegistrar;

import java.util.HashMap;
import java.util.Map;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.Module;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.SerializationRepository;
import org.garnetor.xml.schema.SchemaFactory;

/**
 * Implementation of the serialization repository; also the deployment target for
 * <code>serialization</code>/<code>faultSerialization</code> entries. A module: <code>load</code>
 * registers it under "org.garnetor.wasp.serialization.SerializationRepository" and a
 * {@link SchemaFactory} under "org.garnetor.xml.schema.SchemaFactory". Contexts are made per
 * message (one per request and one per response).
 */
public class SerializationRepositoryImpl implements SerializationRepository, Module {
    private static final Category log = Category.getCategory("com.garnetor.wasp.serialization.SerializationRepositoryImpl");

    /**
     * Both this map and faultSerializations are guarded by the monitor of this map.
     */
    private final Map serializations = new HashMap();
    private final Map faultSerializations = new HashMap();
    /**
     * Guarded by this object's lock through the synchronized createSerialization.
     */
    private int lastSerialization;

    public void load(Configurable config) {
        InitialReferencesRegistrar.addInitialReference("org.garnetor.wasp.serialization.SerializationRepository", this);
        InitialReferencesRegistrar.addInitialReference("org.garnetor.xml.schema.SchemaFactory", new SchemaFactory());
    }

    public void init() {
    }

    public void destroy() {
        // One lock covers both clears, so a concurrent add sees either both maps full or both
        // empty.
        synchronized (serializations) {
            serializations.clear();
            faultSerializations.clear();
        }
    }

    /** @return a new serialization id ("serialization1", "serialization2"...) */
    public synchronized String createSerialization() {
        // Pre-increment makes the first id "serialization1"; after two calls the next is
        // "serialization3". At Integer.MAX_VALUE the int wraps and the next id is
        // "serialization-2147483648".
        return "serialization" + (++lastSerialization);
    }

    public void addSerialization(Configurable entry) {
        log.debug("Adding serialization " + entry.getName());
        synchronized (serializations) {
            // An entry with a name already present replaces the earlier one.
            serializations.put(entry.getName(), entry);
        }
    }

    public void removeSerialization(String name) {
        synchronized (serializations) {
            serializations.remove(name);
        }
    }

    public void addFaultSerialization(Configurable entry) {
        log.debug("Adding fault serialization " + entry.getName());
        // Locks serializations, not faultSerializations, so every map change shares one monitor.
        synchronized (serializations) {
            faultSerializations.put(entry.getName(), entry);
        }
    }

    public void removeFaultSerialization(String name) {
        synchronized (serializations) {
            faultSerializations.remove(name);
        }
    }

    public DeserializationContext createDeserializationContext(String serializationID, String encodingURI) {
        // Both arguments are ignored; each call yields a new, independent context.
        return new DeserializationContextImpl();
    }

    /**
     * Nothing to return: contexts are not pooled and are left to garbage collection.
     */
    public void releaseDeserializationContext(DeserializationContext context) {
    }

    /** @return the schema locations of namespaces imported without location: none are known */
    public Map getNamespaceLocationMap(String serializationID, String encodingURI) {
        // A new empty map each call, so a caller that fills it affects no other caller.
        return new HashMap();
    }

    public SerializationContext createSerializationContext(String serializationID, String encodingURI) {
        return new SerializationContextImpl();
    }

    public void releaseSerializationContext(SerializationContext context) {
    }
}
