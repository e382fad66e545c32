package org.garnetor.config;

import org.w3c.dom.Element;

/**
 * One configuration entry (node): an element of a configuration document. Its element name is
 * its type, its <code>name</code> attribute its name.
 */
public interface Configurable {
    public Object narrow(Class configInterface);

    public String getName();

    public String getType();

    public String getReferenceLocation();

    /** @return the live element of this entry, for entries whose content is free XML (policies) */
    public Element getElement();
}
