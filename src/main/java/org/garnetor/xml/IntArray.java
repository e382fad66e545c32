package org.garnetor.xml;

/**
 * Growable int array.
 */
public class IntArray {
    public IntArray() {
        throw new UnsupportedOperationException();
    }

    public void add(int value) {
        throw new UnsupportedOperationException();
    }

    public int get(int index) {
        throw new UnsupportedOperationException();
    }

    public int getLength() {
        throw new UnsupportedOperationException();
    }
}
