package com.ixretia.wasp.dd;

import java.io.OutputStream;
import org.ixretia.wasp.dd.DeploymentDescriptor;

/**
 * Converts a descriptor into a WASP configuration document (<code>WASP-INF/wasp.xml</code>)
 * containing a top-level <code>config</code> entry named <code>encodeName(context, tns,
 * name)</code>; names class spaces and processings deterministically.
 */
public class DescriptorConverter {
    public static String resolveClassSpaceName(String context, DeploymentDescriptor dd) {
        throw new UnsupportedOperationException();
    }

    public static void ddToConfig(DeploymentDescriptor dd, OutputStream out, String context, String systemContext, ClassLoader packageClassLoader, boolean disabled) {
        throw new UnsupportedOperationException();
    }

    public static String encodeName(String context, String targetNamespace, String name) {
        throw new UnsupportedOperationException();
    }
}
