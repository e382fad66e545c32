package org.garnetor.transport;

import java.io.IOException;
import java.io.OutputStream;

/**
 * OutputMessage that writes straight to a wrapped OutputStream. It has no headers or status of
 * its own: <code>setStringHeader</code> and <code>setStatusCode</code> are ignored (subclasses
 * such as the message store's OutputMessage write them).
 */
public class RawOutputMessage extends OutputMessage {
    private final OutputStream wrapped;

    public RawOutputMessage(OutputStream wrapped) {
        this.wrapped = wrapped;
    }

    public void write(int b) throws IOException {
        wrapped.write(b);
    }

    public void write(byte[] b) throws IOException {
        wrapped.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        wrapped.write(b, off, len);
    }

    public void flush() throws IOException {
        wrapped.flush();
    }

    public void close() throws IOException {
        wrapped.close();
    }

    /** @return the stream this message writes to */
    protected OutputStream getWrappedStream() {
        return wrapped;
    }

    public void setStringHeader(String name, String value) {
    }

    public void setStatusCode(int code) {
    }
}
