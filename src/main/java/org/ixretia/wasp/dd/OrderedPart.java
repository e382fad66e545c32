package org.ixretia.wasp.dd;

import javax.xml.namespace.QName;

/**
 * A processing part with ordering constraints (preceding-parts / following-parts).
 */
public interface OrderedPart {
    QName[] ALL_PARTS = new QName[0];

    public QName[] getFollowingParts();

    public QName[] getPrecedingParts();
}
