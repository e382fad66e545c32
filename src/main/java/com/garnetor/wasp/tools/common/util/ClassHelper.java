package com.garnetor.wasp.tools.common.util;

/**
 * Class-name helpers for WSDL generation.
 */
public class ClassHelper {
    /** Namespace of classes in the default (unnamed) package. */
    public static final String DEFAULT_PACKAGE_NAMESPACE = "urn:default";

    /** @return the package of <code>type</code> ("" for the default package) */
    public static String getPackage(Class type) {
        while (type.isArray()) {
            type = type.getComponentType();
        }
        return getPackage(type.getName());
    }

    /** @return the package part of a fully qualified class name ("" if none) */
    public static String getPackage(String className) {
        int dot = className.lastIndexOf('.');
        return dot < 0 ? "" : className.substring(0, dot);
    }

    /**
     * @return the class name without its package, nested class separators replaced by '_'
     *         (<code>a.b.Outer$Inner</code> gives <code>Outer_Inner</code>): usable as an XML NCName
     */
    public static String getFlatName(String className) {
        return className.substring(className.lastIndexOf('.') + 1).replace('$', '_');
    }

    /**
     * The target namespace of a package: <code>http://</code> followed by the reversed package
     * components and <code>/</code> (<code>com.example.calc</code> gives
     * <code>http://calc.example.com/</code>); <code>urn:default</code> for the default package.
     */
    public static String getDefaultTargetNamespace(String packageName) {
        if (packageName == null || packageName.length() == 0) {
            return DEFAULT_PACKAGE_NAMESPACE;
        }
        StringBuffer sb = new StringBuffer("http://");
        int end = packageName.length();
        while (end > 0) {
            int dot = packageName.lastIndexOf('.', end - 1);
            sb.append(packageName.substring(dot + 1, end));
            if (dot >= 0) {
                sb.append('.');
            }
            end = dot;
        }
        return sb.append('/').toString();
    }
}
