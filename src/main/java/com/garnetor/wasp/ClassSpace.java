package com.garnetor.wasp;

/**
 * A named class-loading domain (the server space, package spaces, mediator spaces).
 */
public interface ClassSpace {
    public ClassLoader getClassLoader();

    public Object createInstance(Class requiredType, String className);
}
