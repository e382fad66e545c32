package org.garnetor.transport;

import java.io.InputStream;

/**
 * Body stream of an incoming transport message.
 */
public abstract class InputMessage extends InputStream {
}
