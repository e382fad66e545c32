package org.garnetor.transport;

import com.garnetor.debug.Category;
import com.garnetor.wasp.InitialReferencesRegistrar;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.transport.config.TransportConfig;
import org.garnetor.transport.http.HttpTransport;
import org.garnetor.transport.server.ConnectionHandler;
import org.garnetor.wasp.Module;

/**
 * The transport module (<code><module name="TransportRepository"
 * className="org.garnetor.transport.TransportRepositoryImpl"/></code>): registers itself in
 * Context as <code>org.garnetor.transport.TransportRepository</code>, makes a transport of
 * every <code><transport></code> entry (scheme http), keeps them by name in configuration order,
 * hands every server request to the ConnectionHandler set with {@link #setHandler}, and stops
 * its transports when destroyed.
 */
public class TransportRepositoryImpl implements TransportRepository, Module {
    private static final Category log = Category.getCategory("org.garnetor.transport.TransportRepositoryImpl");

    /** name -> HttpTransport */
    private final Map transports = new LinkedHashMap();
    private volatile ConnectionHandler handler;

    public void load(Configurable config) {
        InitialReferencesRegistrar.addInitialReference(TransportRepository.class.getName(), this);
        Configurable[] entries = Configurator.getTopEntries("transport");
        for (int i = 0; i < entries.length; i++)
            addTransport(entries[i], true);
    }

    public void init() {
    }

    /** Stops and forgets every transport. */
    public void destroy() {
        Object[] all;
        synchronized (transports) {
            all = transports.values().toArray();
            transports.clear();
        }
        for (int i = 0; i < all.length; i++)
            ((Transport) all[i]).stop();
    }

    /** @return the transports of that scheme, in configuration order (never null) */
    public Transport[] getTransportForScheme(String scheme) {
        List r = new ArrayList();
        Object[] all = all();
        for (int i = 0; i < all.length; i++) {
            TransportConfig c = config(all[i]);
            if (scheme.equalsIgnoreCase(c.getScheme()))
                r.add(all[i]);
        }
        return (Transport[]) r.toArray(new Transport[r.size()]);
    }

    /**
     * Adds a server transport (not started) for the entry, replacing one of the same name.
     * The <code>persistent</code> flag is not used: the entry stays where it is.
     */
    public Object addServer(Configurable transportConfig, boolean persistent) throws TransportStartException {
        try {
            return add(transportConfig, true);
        } catch (IllegalArgumentException e) {
            throw new TransportStartException(e.getMessage());
        }
    }

    /** Adds a transport for the entry: a server when its <code>server</code> attribute is true. */
    public void addTransport(Configurable transportConfig, boolean persistent) {
        boolean server;
        try {
            server = ((TransportConfig) transportConfig.narrow(TransportConfig.class)).isServer();
        } catch (IllegalStateException e) {
            server = false;
        }
        add(transportConfig, server);
    }

    private Transport add(Configurable entry, boolean server) {
        TransportConfig c = (TransportConfig) entry.narrow(TransportConfig.class);
        if (!"http".equalsIgnoreCase(c.getScheme()))
            throw new IllegalArgumentException("Unsupported transport scheme " + c.getScheme() + " of " + c.getName());
        Transport t = new HttpTransport(entry, server, this);
        Transport old;
        synchronized (transports) {
            old = (Transport) transports.put(c.getName(), t);
        }
        if (old != null)
            old.stop();
        log.debug("Transport " + c.getName() + " added");
        return t;
    }

    /** Stops and forgets the transport of that name. */
    public void removeTransport(String name) {
        Transport t;
        synchronized (transports) {
            t = (Transport) transports.remove(name);
        }
        if (t != null)
            t.stop();
    }

    /** @return the path of the URL when a started server listens at its host and port, else null */
    public String getLocalPath(Endpoint absoluteUrl) {
        Object[] all = all();
        for (int i = 0; i < all.length; i++) {
            if (((HttpTransport) all[i]).serves(absoluteUrl))
                return absoluteUrl.getPath();
        }
        return null;
    }

    /** @return the URLs of <code>localPath</code> on every started server (an Endpoint[]) */
    public Object[] getAbsolutePath(String localPath) {
        List r = new ArrayList();
        Object[] all = all();
        for (int i = 0; i < all.length; i++) {
            Transport t = (Transport) all[i];
            if ((t.getType() & 1) != 0 && t.isStarted())
                r.add(t.getAbsolutePath(localPath)[0]);
        }
        return (Endpoint[]) r.toArray(new Endpoint[r.size()]);
    }

    public void setHandler(ConnectionHandler handler) {
        this.handler = handler;
    }

    /** @return the handler of server requests, or null */
    public ConnectionHandler getHandler() {
        return handler;
    }

    private Object[] all() {
        synchronized (transports) {
            return transports.values().toArray();
        }
    }

    private static TransportConfig config(Object transport) {
        return ((HttpTransport) transport).config();
    }
}
