package com.ixretia.wasp.dd.bc;

import com.ixretia.wasp.dd.DeploymentDescriptorImpl;
import org.ixretia.wasp.dd.DeploymentDescriptor;

/**
 * Converts a descriptor read in an old package namespace (1.0, 1.1) to the current one (1.2) in
 * memory; the element vocabulary is the same in all three, so the Writer then writes it in 1.2.
 */
public class DescriptorMigrator {
    /**
     * @return true if the descriptor was in an old namespace (and is now in 1.2)
     */
    public static boolean migrate(DeploymentDescriptor dd) {
        DeploymentDescriptorImpl d = (DeploymentDescriptorImpl) dd;
        if (DeploymentDescriptorImpl.NS_12.equals(d.getNamespace())) {
            return false;
        }
        d.setNamespace(DeploymentDescriptorImpl.NS_12);
        return true;
    }
}
