package org.ixretia.wasp.dd;

import java.io.IOException;
import java.io.OutputStream;

import org.garnetor.wasp.Context;

/**
 * Writes descriptors to package.xml (readable back by Builder).
 */
public abstract class Writer {

    /** Context key of the {@link WriterFactory} that {@link #createWriter()} uses. */
    public static final String FACTORY_KEY = "org.ixretia.wasp.dd.WriterFactory";

    /**
     * Creates a writer through the factory registered in Context under {@link #FACTORY_KEY}.
     */
    public static Writer createWriter() {
        return ((WriterFactory) Context.getInstance(FACTORY_KEY)).createWriter();
    }

    public abstract void write(DeploymentDescriptor dd, OutputStream out) throws IOException;

    /**
     * Creates writers; registered in Context under {@link #FACTORY_KEY}.
     */
    public interface WriterFactory {
        public Writer createWriter();
    }
}
