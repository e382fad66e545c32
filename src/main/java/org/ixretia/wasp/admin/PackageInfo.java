package org.ixretia.wasp.admin;

/**
 * Public read-only description of a deployed package (no member called; it should expose what
 * PackageInfoEx's constructor receives: version, names, documentation URL, class space,
 * timestamp, library flag).
 */
public class PackageInfo {
}
