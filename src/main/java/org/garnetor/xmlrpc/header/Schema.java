package org.garnetor.xmlrpc.header;

/**
 * Schema document declaring handler headers; only used as array element type (SMI 2261).
 */
public class Schema {
}
