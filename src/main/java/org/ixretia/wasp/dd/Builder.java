package org.ixretia.wasp.dd;

import java.io.InputStream;
import javax.xml.namespace.QName;

import org.garnetor.wasp.Context;

/**
 * Parses <code>WASP-INF/package.xml</code> into descriptors and caches them (by location and by
 * QName).
 */
public abstract class Builder {

    /** Context key of the {@link BuilderFactory} that {@link #createBuilder()} uses. */
    public static final String FACTORY_KEY = "org.ixretia.wasp.dd.BuilderFactory";

    /**
     * Creates a builder through the factory registered in Context under {@link #FACTORY_KEY}.
     */
    public static Builder createBuilder() throws DeploymentException {
        return ((BuilderFactory) Context.getInstance(FACTORY_KEY)).createBuilder();
    }

    /**
     * @param mode 0 = parse only, 1 = also resolve the dependencies of the descriptors read
     */
    public abstract void setResolvingMode(int mode) throws DeploymentException;

    /** Reads (or takes from the cache) the descriptor at the given URL. */
    public abstract DeploymentDescriptor read(String location) throws DeploymentException;

    /** Reads the descriptor from the stream and caches it under the given location. */
    public abstract DeploymentDescriptor read(String location, InputStream in) throws DeploymentException;

    /** Finds the descriptor of the package with the given QName (targetNamespace, name). */
    public abstract DeploymentDescriptor read(QName packageName) throws DeploymentException;

    /** Creates a new empty descriptor (not cached). */
    public abstract DeploymentDescriptor create(String name, String targetNamespace, String version);

    /**
     * Creates builders; registered in Context under {@link #FACTORY_KEY}.
     */
    public interface BuilderFactory {
        public Builder createBuilder() throws DeploymentException;
    }
}
