package com.garnetor.xmlrpc.header;

import com.garnetor.wasp.InitialReferencesRegistrar;

import java.util.HashMap;
import java.util.Map;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.wasp.Module;

/**
 * Registry of SOAP header processors and header declarations (module, Context key
 * "com.garnetor.xmlrpc.header.HeaderProcessorRepository"): <code>&lt;HeaderInstance name=".."
 * className=".."/&gt;</code> entries are the header processors, <code>&lt;Headers&gt;</code>
 * and <code>&lt;Handlers&gt;</code> entries (their <code>headerProcessor</code> children) the
 * declarations, by entry name; those of the main configuration at <code>init</code>, packages'
 * on deployment. It only keeps them.
 */
public class HeaderProcessorRepository implements Module {
    public static final String CONTEXT_KEY = "com.garnetor.xmlrpc.header.HeaderProcessorRepository";

    /** name -> HeaderInstance entry */
    private final Map processors = new HashMap();

    /** name -> Headers/Handlers entry */
    private final Map declarations = new HashMap();

    private String location;

    public void load(Configurable config) {
        location = config.getReferenceLocation();
        InitialReferencesRegistrar.addInitialReference(CONTEXT_KEY, this);
    }

    /** Adds the entries of the main configuration. */
    public void init() {
        String[] types = {"HeaderInstance", "Headers", "Handlers"};
        for (int t = 0; t < types.length; t++) {
            Configurable[] entries = Configurator.getTopEntries(types[t], location);
            for (int i = 0; i < entries.length; i++) {
                if (t == 0) {
                    addHeaderProcessor(entries[i]);
                } else {
                    addHeaderProcessorDeclaration(entries[i]);
                }
            }
        }
    }

    public synchronized void destroy() {
        processors.clear();
        declarations.clear();
    }

    public synchronized void addHeaderProcessor(Configurable entry) {
        processors.put(entry.getName(), entry);
    }

    public synchronized void removeHeaderProcessor(String name) {
        processors.remove(name);
    }

    public synchronized void addHeaderProcessorDeclaration(Configurable entry) {
        declarations.put(entry.getName(), entry);
    }

    public synchronized void removeHeaderProcessorDeclaration(String name) {
        declarations.remove(name);
    }
}
