package com.garnetor.wasp.interceptor;

import com.garnetor.wasp.ClassSpace;
import com.garnetor.wasp.ClassSpaceHelper;
import com.garnetor.wasp.InitialReferencesRegistrar;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.transport.Connection;
import org.garnetor.wasp.Module;
import org.garnetor.wasp.interceptor.StopProcessingException;
import org.garnetor.wasp.interceptor.TransportInterceptorChain;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Implementation of the interceptor repository (module, Context key
 * "com.garnetor.wasp.interceptor.InterceptorRepository"); resolves a chain id to a
 * <code>TransportInterceptorChain</code>. A transport interceptor is an object implementing
 * <code>TransportInterceptorChain</code> (a chain of one), made from an
 * <code>&lt;interceptor name=".." className=".." [classSpace=".."]/&gt;</code> entry. An
 * <code>&lt;InterceptorChain name=".."&gt;</code> entry lists <code>&lt;interceptor
 * name=".."/&gt;</code> children, each naming an interceptor entry or carrying its own
 * <code>className</code>; they run in that order, and one may stop the processing
 * (<code>StopProcessingException</code>). The id of a chain, or of a single interceptor, is its
 * entry name. The entries of the main configuration are added at <code>init</code>, the
 * packages' ones on deployment.
 */
public class InterceptorRepositoryImpl implements InterceptorRepository, Module {
    /** name -> TransportInterceptorChain */
    private final Map interceptors = new HashMap();

    /** name -> Chain */
    private final Map chains = new HashMap();

    private String location;

    public InterceptorRepositoryImpl() {
    }

    public void load(Configurable config) {
        location = config.getReferenceLocation();
        InitialReferencesRegistrar.addInitialReference("com.garnetor.wasp.interceptor.InterceptorRepository", this);
    }

    /** Adds the interceptor and chain entries of the main configuration. */
    public void init() {
        Configurable[] entries = Configurator.getTopEntries("interceptor", location);
        for (int i = 0; i < entries.length; i++) {
            addInterceptor(entries[i]);
        }
        entries = Configurator.getTopEntries("InterceptorChain", location);
        for (int i = 0; i < entries.length; i++) {
            addChain(entries[i]);
        }
    }

    public synchronized void destroy() {
        interceptors.clear();
        chains.clear();
    }

    /** @return the chain (or single interceptor) of that id, or null */
    public synchronized Object getChain(String interceptorsID) {
        Object chain = chains.get(interceptorsID);
        return chain != null ? chain : interceptors.get(interceptorsID);
    }

    public void addInterceptor(Configurable entry) {
        TransportInterceptorChain interceptor = create(entry.getElement(), entry.getReferenceLocation());
        synchronized (this) {
            interceptors.put(entry.getName(), interceptor);
        }
    }

    private static TransportInterceptorChain create(Element e, String referenceLocation) {
        String space = e.getAttribute("classSpace");
        ClassSpace cs;
        try {
            cs = ClassSpaceHelper.getClassSpace(space.length() == 0 ? null : space, referenceLocation);
        } catch (MalformedURLException ex) {
            throw new IllegalArgumentException(ex.toString());
        }
        if (cs == null) {
            cs = ClassSpaceHelper.getWaspClassSpace();
        }
        return (TransportInterceptorChain) cs.createInstance(TransportInterceptorChain.class, e.getAttribute("className"));
    }

    public synchronized void removeInterceptor(String name) {
        interceptors.remove(name);
    }

    public void addChain(Configurable entry) {
        List members = new ArrayList();
        for (Node n = entry.getElement().getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "interceptor".equals(n.getLocalName() != null ? n.getLocalName() : n.getNodeName())) {
                Element e = (Element) n;
                members.add(e.hasAttribute("className") ? (Object) create(e, entry.getReferenceLocation()) : e.getAttribute("name"));
            }
        }
        synchronized (this) {
            chains.put(entry.getName(), new Chain(entry.getName(), members));
        }
    }

    public synchronized void removeChain(String name) {
        chains.remove(name);
    }

    /** The interceptors of a chain entry; named ones are looked up when the chain runs. */
    private class Chain implements TransportInterceptorChain {
        private final String name;

        /** TransportInterceptorChain objects or interceptor names */
        private final List members;

        Chain(String name, List members) {
            this.name = name;
            this.members = members;
        }

        public void intercept(Connection connection) throws IOException, StopProcessingException {
            for (int i = 0; i < members.size(); i++) {
                Object m = members.get(i);
                if (m instanceof String) {
                    Object found;
                    synchronized (InterceptorRepositoryImpl.this) {
                        found = interceptors.get(m);
                    }
                    if (found == null) {
                        throw new IOException("Interceptor " + m + " of chain " + name + " not found");
                    }
                    m = found;
                }
                ((TransportInterceptorChain) m).intercept(connection);
            }
        }
    }
}
