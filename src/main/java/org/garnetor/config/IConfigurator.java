/*
 * Declares a configuration service: setup from an application context map, optionally with a lock
 * flag, and teardown. Configurable lookups by alias, by key plus residue, or by any object key.
 * Update overloads take nothing, a File, or an InputStream with a key.
 */
package org.garnetor.config;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

import org.w3c.dom.Element;

public interface IConfigurator {

   /**
    * The value is the fully qualified name of this interface, so every reader of the constant gets
    * the same string.
    */
   public static final String CONTEXT_KEY =
      IConfigurator.class.getName();
   
   public void init(Map applicationContext);
   public void init(Map applicationContext,
                      boolean lock);   
   public void destroy();

   public Configurable getConfigurable(String alias);
   public Configurable getConfigurable(String key, String residue);
   public Configurable getConfigurable(Object key);
   public void flush();
   public Configurable[] getTopEntries(String category);
   
   public String getWaspLocation();   
   public void update();
   public void update(File configDoc);
   public void update(InputStream configDoc, String key);
   
   public Configurable newRuntimeConfigurable();
   public Configurable setDefaultsOnConfigurable(Configurable configurable,
                                                 Configurable defaultsNode);
   public String getReferenceLocation(Element element);   

}
