package com.garnetor.wasp;

import com.garnetor.debug.Category;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.wasp.Module;
import org.garnetor.wasp.WaspInternalException;

/**
 * Instantiates each <code><module name=".." className=".." [classSpace=".."]></code> entry
 * through its class space (default <code>wasp</code>), calls
 * <code>Module.load(Configurable)</code> on all, then <code>init()</code> on all, then
 * <code>Listener.onLoadModules()</code>; destroys them at shutdown in reverse order. Registers
 * itself in Context under its class name.
 */
public class ModuleRepository {
    private static final Category log = Category.getCategory("com.garnetor.wasp.ModuleRepository");

    /** name -> Module, in load order */
    private final Map modules = new LinkedHashMap();
    private Listener listener;

    /** The attributes of a <code><module></code> entry. */
    interface Config {
        String getClassName();

        String getClassSpace();
    }

    public ModuleRepository() {
        InitialReferencesRegistrar.addInitialReference(ModuleRepository.class.getName(), this);
    }

    public void loadModules() throws WaspInternalException {
        Configurable[] entries = Configurator.getTopEntries("module");
        List loaded = new ArrayList();
        for (int i = 0; i < entries.length; i++) {
            Module m = create(entries[i]);
            synchronized (modules) {
                modules.put(entries[i].getName(), m);
            }
            call(m, entries[i], true);
            loaded.add(m);
        }
        for (int i = 0; i < entries.length; i++)
            call((Module) loaded.get(i), entries[i], false);
        if (listener != null)
            listener.onLoadModules();
    }

    /** Destroys every module, the last loaded first; a failing module does not stop the others. */
    public void destroyModules() {
        Object[] all;
        synchronized (modules) {
            all = modules.values().toArray();
            modules.clear();
        }
        for (int i = all.length - 1; i >= 0; i--) {
            try {
                ((Module) all[i]).destroy();
            } catch (Throwable t) {
                log.error("Module " + all[i].getClass().getName() + " failed to stop", t);
            }
        }
    }

    /** Creates, loads and initialises one more module. */
    public void addModule(Configurable moduleEntry) throws WaspInternalException {
        Module m = create(moduleEntry);
        call(m, moduleEntry, true);
        call(m, moduleEntry, false);
        synchronized (modules) {
            modules.put(moduleEntry.getName(), m);
        }
    }

    /** Destroys and forgets the module of that name. */
    public void removeModule(String name) {
        Module m;
        synchronized (modules) {
            m = (Module) modules.remove(name);
        }
        if (m != null)
            m.destroy();
    }

    public void setListener(ModuleRepository.Listener listener) {
        this.listener = listener;
    }

    private Module create(Configurable entry) throws WaspInternalException {
        Config c = (Config) entry.narrow(Config.class);
        String space = c.getClassSpace();
        ClassSpace cs = ClassSpaceHelper.getClassSpace(space == null ? ClassSpaceHelper.WASP : space);
        try {
            if (cs == null)
                throw new IllegalStateException("Class space " + space + " not found");
            return (Module) cs.createInstance(Module.class, c.getClassName());
        } catch (RuntimeException e) {
            throw new WaspInternalException("Cannot create module " + entry.getName(), e);
        }
    }

    private void call(Module m, Configurable entry, boolean load) throws WaspInternalException {
        try {
            if (load)
                m.load(entry);
            else
                m.init();
        } catch (RuntimeException e) {
            throw new WaspInternalException("Module " + entry.getName() + " failed to " + (load ? "load" : "init"), e);
        }
        log.debug("Module " + entry.getName() + (load ? " loaded" : " initialized"));
    }

    /** Callback after all modules are loaded and initialised. */
    public interface Listener {
        public void onLoadModules();
    }
}
