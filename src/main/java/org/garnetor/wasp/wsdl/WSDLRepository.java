package org.garnetor.wasp.wsdl;

import java.util.HashMap;
import java.util.Map;

import javax.wsdl.Definition;
import javax.wsdl.xml.WSDLReader;

import com.garnetor.debug.Category;
import com.garnetor.wasp.InitialReferencesRegistrar;
import com.garnetor.wsdl.factory.WSDLFactoryImpl;
import org.garnetor.config.Configurable;
import org.garnetor.wasp.Module;

/**
 * Module that reads WSDL documents with wsdl4j (through the server's
 * <code>WSDLFactoryImpl</code>) and caches them by URL until destroyed. Registered in Context
 * under its class name.
 */
public class WSDLRepository implements Module {
    private static final Category log = Category.getCategory("org.garnetor.wasp.wsdl.WSDLRepository");

    private final Map definitions = new HashMap();

    public void load(Configurable config) {
        InitialReferencesRegistrar.addInitialReference(WSDLRepository.class.getName(), this);
    }

    public void init() {
    }

    public void destroy() {
        synchronized (definitions) {
            definitions.clear();
        }
    }

    /**
     * @param url URL (or file path) of a WSDL document
     * @return its definition, read at the first call for this URL
     */
    public Definition getDefinition(String url) throws Exception {
        synchronized (definitions) {
            Definition def = (Definition) definitions.get(url);
            if (def == null) {
                log.debug("Reading WSDL " + url);
                WSDLReader reader = new WSDLFactoryImpl().newWSDLReader();
                reader.setFeature("javax.wsdl.verbose", false);
                def = reader.readWSDL(url);
                definitions.put(url, def);
            }
            return def;
        }
    }
}
