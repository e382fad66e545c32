package org.garnetor.xml;

/**
 * One attribute of a start token.
 */
public class Attribute {
    public Attribute() {
        throw new UnsupportedOperationException();
    }

    public String localName;

    public String uri;

    public String value;

    public String prefix;

    public String qName;

    public void writeTo(org.garnetor.xml.Attribute target) {
        throw new UnsupportedOperationException();
    }
}
