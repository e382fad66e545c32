package com.ixretia.wasp.dd;

/**
 * Parameter type of <code>BuilderImpl.registerLoader</code> (PR 2338); implemented by
 * <code>com.ixretia.wasp.admin.DDLoader</code>. Finds a descriptor (or its location) by package
 * QName for a builder cache miss.
 */
public interface DescriptorLoader {
}
