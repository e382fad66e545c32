package com.ixretia.wasp.dd;

import java.io.IOException;
import java.io.OutputStream;
import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.Writer;

/**
 * Serializes descriptors to <code>package.xml</code>.
 */
public class WriterImpl extends Writer {
    public void write(DeploymentDescriptor dd, OutputStream out) throws IOException {
        throw new UnsupportedOperationException();
    }

    public static class WriterFactoryImpl {
        public WriterFactoryImpl() {
        }
    }
}
