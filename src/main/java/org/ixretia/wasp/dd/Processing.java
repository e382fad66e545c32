package org.ixretia.wasp.dd;

/**
 * A named processing of a descriptor (serializations, interceptors, handlers, header processors,
 * fault serializations); passed to DescriptorHelper, which lists its parts in order.
 */
public interface Processing {
}
