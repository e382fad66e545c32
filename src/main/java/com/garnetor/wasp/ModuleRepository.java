package com.garnetor.wasp;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.WaspInternalException;

/**
 * Instantiates each <code><module></code> entry through its class space, calls
 * <code>Module.load(Configurable)</code> on all, then <code>init()</code> on all, then
 * <code>Listener.onLoadModules()</code>; destroys them at shutdown.
 */
public class ModuleRepository {
    public ModuleRepository() {
        throw new UnsupportedOperationException();
    }

    public void loadModules() throws WaspInternalException {
        throw new UnsupportedOperationException();
    }

    public void destroyModules() {
        throw new UnsupportedOperationException();
    }

    public void addModule(Configurable moduleEntry) {
        throw new UnsupportedOperationException();
    }

    public void removeModule(String name) {
        throw new UnsupportedOperationException();
    }

    public void setListener(ModuleRepository.Listener listener) {
        throw new UnsupportedOperationException();
    }

    public interface Listener {
        public void onLoadModules();
    }
}
