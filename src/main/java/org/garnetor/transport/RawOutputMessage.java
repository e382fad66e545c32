package org.garnetor.transport;

import java.io.IOException;
import java.io.OutputStream;

/**
 * OutputMessage that writes straight to a wrapped OutputStream (no headers of its own).
 */
public class RawOutputMessage extends OutputMessage {
    public RawOutputMessage(OutputStream wrapped) {
        throw new UnsupportedOperationException();
    }

    public void write(int b) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void write(byte[] b) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void write(byte[] b, int off, int len) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void flush() throws IOException {
        throw new UnsupportedOperationException();
    }

    public void close() throws IOException {
        throw new UnsupportedOperationException();
    }

    protected OutputStream getWrappedStream() {
        throw new UnsupportedOperationException();
    }

    public void setStringHeader(String name, String value) {
        throw new UnsupportedOperationException();
    }

    public void setStatusCode(int code) {
        throw new UnsupportedOperationException();
    }
}
