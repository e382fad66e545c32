package com.ixretia.wasp.dd.bc;

import org.ixretia.wasp.dd.DeploymentDescriptor;

/**
 * Converts a descriptor read in an old package namespace to the current model in memory; true if
 * it did.
 */
public class DescriptorMigrator {
    public static boolean migrate(DeploymentDescriptor dd) {
        throw new UnsupportedOperationException();
    }
}
