package org.garnetor.xml;

/**
 * Growable String array.
 */
public class StringArray {
    public StringArray() {
        throw new UnsupportedOperationException();
    }

    public void add(String value) {
        throw new UnsupportedOperationException();
    }

    public String get(int index) {
        throw new UnsupportedOperationException();
    }
}
