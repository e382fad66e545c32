package org.garnetor.wasp.types;

/**
 * Typed value holder used for attachment references.
 */
public interface Holder {
    public Class getValueClass();

    public Object getObjectValue();

    public void setObjectValue(Object value);
}
