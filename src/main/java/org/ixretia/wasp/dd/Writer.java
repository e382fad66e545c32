package org.ixretia.wasp.dd;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes descriptors to package.xml (readable back by Builder).
 */
public abstract class Writer {
    public static Writer createWriter() {
        throw new UnsupportedOperationException();
    }

    public abstract void write(DeploymentDescriptor dd, OutputStream out) throws IOException;
}
