package com.ixretia.wasp.rpc.handler;

import com.garnetor.debug.Category;
import com.garnetor.wasp.ClassSpace;
import com.garnetor.wasp.ClassSpaceHelper;
import com.garnetor.wasp.InitialReferencesRegistrar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.wasp.Module;
import org.ixretia.wasp.handler.HandlerRepository;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The handler-chain storage (module, Context key "wasp.core.jaxrpc_handler_repository"):
 * chains by name from <code>&lt;Handlers name=".."&gt;</code> entries (of the main
 * configuration at <code>init</code>, of packages on deployment). Each
 * <code>&lt;handler className=".." [classSpace=".."] .../&gt;</code> child becomes a
 * <code>WaspHandlerInfoImpl</code> (handler class from the named class space, else the
 * package's own, else <code>wasp</code>; handler config = the child's other attributes); other
 * children (header processors) are not handlers. The chain "DefaultServerHandlers" always
 * exists (empty unless configured); an unknown name gives an empty chain.
 */
public class HandlerRepositoryImpl implements HandlerRepository, Module {
    public static final String CONTEXT_KEY = "wasp.core.jaxrpc_handler_repository";

    /** Name of the chain run for every server endpoint */
    public static final String DEFAULT_CHAIN = "DefaultServerHandlers";

    private static final Category log = Category.getCategory("com.ixretia.wasp.rpc.handler.HandlerRepositoryImpl");

    private static final HandlerChainRepresentation EMPTY = new HandlerChainRepresentation(new ArrayList());

    /** name -> HandlerChainRepresentation */
    private final Map chains = new HashMap();

    private String location;

    public HandlerRepositoryImpl() {
    }

    public void load(Configurable config) {
        location = config.getReferenceLocation();
        InitialReferencesRegistrar.addInitialReference(CONTEXT_KEY, this);
    }

    /** Registers the Handlers entries of the main configuration. */
    public void init() {
        Configurable[] entries = Configurator.getTopEntries("Handlers");
        for (int i = 0; i < entries.length; i++) {
            String l = entries[i].getReferenceLocation();
            if (location == null ? l == null : location.equals(l)) {
                registerHandlerChain(entries[i]);
            }
        }
    }

    public synchronized void destroy() {
        chains.clear();
    }

    public synchronized HandlerChainRepresentation getHandlerChain(String chainName) {
        HandlerChainRepresentation chain = (HandlerChainRepresentation) chains.get(chainName);
        return chain != null ? chain : EMPTY;
    }

    public void registerHandlerChain(Configurable entry) {
        List infos = new ArrayList();
        for (Node n = entry.getElement().getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element) || !"handler".equals(n.getLocalName() != null ? n.getLocalName() : n.getNodeName())) {
                continue;
            }
            Element e = (Element) n;
            try {
                String space = e.getAttribute("classSpace");
                ClassSpace cs = ClassSpaceHelper.getClassSpace(space.length() == 0 ? null : space, entry.getReferenceLocation());
                if (cs == null) {
                    cs = ClassSpaceHelper.getWaspClassSpace();
                }
                WaspHandlerInfoImpl info = new WaspHandlerInfoImpl();
                info.setHandlerClass(Class.forName(e.getAttribute("className"), true, cs.getClassLoader()));
                Map config = new HashMap();
                NamedNodeMap attributes = e.getAttributes();
                for (int i = 0; i < attributes.getLength(); i++) {
                    Attr a = (Attr) attributes.item(i);
                    if (!"className".equals(a.getName()) && !"classSpace".equals(a.getName())) {
                        config.put(a.getName(), a.getValue());
                    }
                }
                info.setHandlerConfig(config);
                infos.add(info);
            } catch (Exception ex) {
                log.error("Cannot register handler " + e.getAttribute("className") + " of chain " + entry.getName(), ex);
            }
        }
        synchronized (this) {
            chains.put(entry.getName(), new HandlerChainRepresentation(infos));
        }
    }

    public synchronized void unregisterHandlerChain(Configurable entry) {
        chains.remove(entry.getName());
    }
}
