package org.garnetor.xml;

/**
 * One attribute of a start token (a plain mutable record, reused by the tokenizers).
 */
public class Attribute {
    public String localName;

    public String uri;

    public String value;

    public String prefix;

    public String qName;

    public Attribute() {
    }

    /** Copies all five fields into <code>target</code>. */
    public void writeTo(org.garnetor.xml.Attribute target) {
        target.localName = localName;
        target.uri = uri;
        target.value = value;
        target.prefix = prefix;
        target.qName = qName;
    }
}
