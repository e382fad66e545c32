package com.ixretia.wasp.rpc.handler;

import com.garnetor.debug.Category;
import com.garnetor.wasp.ClassSpace;
import com.garnetor.wasp.ClassSpaceHelper;
import com.garnetor.wasp.InitialReferencesRegistrar;
import com.garnetor.xml.schema.util.XMLSchemaUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.wasp.Module;
import org.garnetor.xmlrpc.header.Header;
import org.garnetor.xmlrpc.header.Schema;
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
 * package's own, else <code>wasp</code>; handler config = the child's other attributes; the
 * headers it declares from its <code>&lt;header&gt;</code> and <code>xsd:schema</code> children);
 * other children (header processors) are not handlers. The chain "DefaultServerHandlers" always
 * exists (empty unless configured); an unknown name gives an empty chain. The handlers of a chain
 * are made once, on its first run, and destroyed when the chain is replaced or removed and
 * with the module; <code>HandlerChainImpl</code> runs them.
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
        Configurable[] entries = Configurator.getTopEntries("Handlers", location);
        for (int i = 0; i < entries.length; i++) {
            registerHandlerChain(entries[i]);
        }
    }

    public synchronized void destroy() {
        for (Iterator i = chains.values().iterator(); i.hasNext();) {
            ((HandlerChainRepresentation) i.next()).destroy();
        }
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
                declareHeaders(info, e);
                infos.add(info);
            } catch (Exception ex) {
                log.error("Cannot register handler " + e.getAttribute("className") + " of chain " + entry.getName(), ex);
            }
        }
        HandlerChainRepresentation old;
        synchronized (this) {
            old = (HandlerChainRepresentation) chains.put(entry.getName(), new HandlerChainRepresentation(infos));
        }
        if (old != null) {
            old.destroy();
        }
    }

    public void unregisterHandlerChain(Configurable entry) {
        HandlerChainRepresentation old;
        synchronized (this) {
            old = (HandlerChainRepresentation) chains.remove(entry.getName());
        }
        if (old != null) {
            old.destroy();
        }
    }

    /**
     * Sets the headers a handler declares: <code>&lt;header name="{ns}local" [direction="in|out|inout"]/&gt;</code>
     * children (the name may also be <code>prefix:local</code>; default direction inout) are
     * its <code>getHeaders()</code> and <code>getWASPHeaders()</code>, its <code>xsd:schema</code>
     * children its <code>getSchemas()</code>.
     */
    private static void declareHeaders(WaspHandlerInfoImpl info, Element handler) {
        List headers = new ArrayList();
        List names = new ArrayList();
        List schemas = new ArrayList();
        for (Node n = handler.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) {
                continue;
            }
            Element e = (Element) n;
            if ("schema".equals(e.getLocalName()) && XMLSchemaUtil.XSD_NS.equals(e.getNamespaceURI())) {
                schemas.add(new Schema(e));
            } else if ("header".equals(e.getLocalName())) {
                String value = e.getAttribute("name").trim();
                QName name;
                if (value.startsWith("{")) {
                    name = QName.valueOf(value);
                } else {
                    int colon = value.indexOf(':');
                    name = new QName(e.lookupNamespaceURI(colon < 0 ? null : value.substring(0, colon)), value.substring(colon + 1));
                }
                String direction = e.getAttribute("direction");
                names.add(name);
                headers.add(new Header(name, "in".equals(direction) ? Header.IN : "out".equals(direction) ? Header.OUT : Header.IN | Header.OUT));
            }
        }
        info.setHeaders((QName[]) names.toArray(new QName[0]));
        info.setWASPHeaders((Header[]) headers.toArray(new Header[0]));
        info.setSchemas((Schema[]) schemas.toArray(new Schema[0]));
    }
}
