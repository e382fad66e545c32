package com.ixretia.wasp.admin;

/**
 * View of the <code><module name="PackageRepository"></code> entry.
 */
public interface PackageRepositoryConfig {
    /**
     * Each getter reads one boolean attribute of the module entry.
     */
    public boolean isUseClasspath();

    public boolean isUseCache();

    public boolean isSerializeDefaultClientDD();
}
