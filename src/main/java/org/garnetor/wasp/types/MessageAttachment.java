package org.garnetor.wasp.types;

import java.io.InputStream;

/**
 * MIME/DIME attachment as a service parameter (data, content type/id/location).
 */
public interface MessageAttachment {
    public void setAttachment(org.garnetor.wasp.types.MessageAttachment source);

    public String getContentType();

    public InputStream getData();

    public void setData(InputStream data);

    public String getContentId();

    public String getContentLocation();
}
