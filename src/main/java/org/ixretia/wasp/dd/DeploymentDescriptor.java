package org.ixretia.wasp.dd;

import java.util.Collection;
import java.util.Map;
import javax.xml.namespace.QName;

/**
 * One package descriptor (<code>WASP-INF/package.xml</code>): name, target namespace, version,
 * library/client flags, documentation, dependencies, processings, service instances and endpoints.
 */
public interface DeploymentDescriptor {
    public String getName();

    public String getTargetNamespace();

    public org.ixretia.wasp.dd.Version getVersion();

    /** @return the {@link Dependency} elements, never null */
    public Collection getDependencies();

    public void addDependency(QName referredPackage, String version) throws DuplicatedNameException;

    public Documentation getDocumentation();

    public boolean isLibrary();

    public boolean isClientPackage();

    public void setClientPackage(boolean client);

    /** @return URL the descriptor was read from (or set with setLocation) */
    public String getLocation();

    public void setLocation(String location);

    /** Adds an empty processing (or returns the one of that name); returns the {@link Processing}. */
    public Object addProcessing(String name);

    /** @return processing name -> {@link Processing}, in declared order */
    public Map getProcessings();
}
