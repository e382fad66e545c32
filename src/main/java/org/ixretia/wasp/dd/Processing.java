package org.ixretia.wasp.dd;

/**
 * A named processing of a descriptor (serializations, interceptors, handlers, header processors,
 * fault serializations); passed to DescriptorHelper.
 */
public interface Processing {
}
