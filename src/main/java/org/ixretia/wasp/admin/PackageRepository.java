package org.ixretia.wasp.admin;

import org.ixretia.wasp.dd.Builder;

/**
 * Public admin API of the package repository. Only <code>getContextBuilder(String)</code> is
 * confirmed as an interface method (<code>@see</code>, PR 2699); any other method it declares
 * must exist in PackageRepositoryImpl with no wider throws (e.g.
 * installPackage/uninstallPackage/reinstallPackage/get* of PR 885-2713).
 */
public interface PackageRepository {
    public Builder getContextBuilder(String context);
}
