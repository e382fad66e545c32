package com.garnetor.xmlrpc.encoding;

import com.garnetor.debug.Category;
import com.garnetor.wasp.InitialReferencesRegistrar;

import java.util.HashMap;
import java.util.Map;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.wasp.Module;
import org.garnetor.xmlrpc.encoding.EncodingTokenWriter;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;
import org.garnetor.xmlrpc.encoding.NoSuchEncodingException;

/**
 * Registry of SOAP encodings and factory of their tokenizers/writers. A module: <code>load</code>
 * registers it under "com.garnetor.xmlrpc.encoding.EncodingRepository", <code>init</code> adds
 * the <code>&lt;encoding name=".." uri=".."/&gt;</code> entries of the main configuration
 * (packages' ones come through {@link #addEncoding}). An encoding is found by its entry name
 * (the encoding id), else by its URI.
 */
public class EncodingRepository implements Module {
    private static final Category log = Category.getCategory("com.garnetor.xmlrpc.encoding.EncodingRepository");

    /** Entry name -> encoding URI. */
    private final Map encodings = new HashMap();
    private String location;

    public void load(Configurable config) {
        location = config == null ? null : config.getReferenceLocation();
        InitialReferencesRegistrar.addInitialReference("com.garnetor.xmlrpc.encoding.EncodingRepository", this);
    }

    public void init() {
        Configurable[] entries = Configurator.getTopEntries("encoding", location);
        for (int i = 0; i < entries.length; i++) {
            addEncoding(entries[i]);
        }
    }

    public void destroy() {
        synchronized (encodings) {
            encodings.clear();
        }
    }

    /** @throws NoSuchEncodingException if no entry has that name or URI */
    public EncodingTokenizer getEncodingTokenizer(String encodingId, String encodingURI) throws NoSuchEncodingException {
        find(encodingId, encodingURI);
        return new SoapEncodingTokenizer();
    }

    /** @throws NoSuchEncodingException if no entry has that name or URI */
    public EncodingTokenWriter getEncodingTokenWriter(String encodingId, String encodingURI) throws NoSuchEncodingException {
        return new SoapEncodingTokenWriter(find(encodingId, encodingURI));
    }

    /** Adds an <code>encoding</code> entry (attribute <code>uri</code>). */
    public void addEncoding(Configurable entry) {
        String uri = entry.getElement().getAttribute("uri");
        log.debug("Adding encoding " + entry.getName() + " = " + uri);
        synchronized (encodings) {
            encodings.put(entry.getName(), uri);
        }
    }

    public void removeEncoding(String name) {
        synchronized (encodings) {
            encodings.remove(name);
        }
    }

    private String find(String id, String uri) throws NoSuchEncodingException {
        synchronized (encodings) {
            if (id != null && encodings.containsKey(id)) {
                return (String) encodings.get(id);
            } else if (uri != null && encodings.containsValue(uri)) {
                return uri;
            }
        }
        throw new NoSuchEncodingException("No encoding " + (id == null ? "" : id + " ") + uri);
    }
}
