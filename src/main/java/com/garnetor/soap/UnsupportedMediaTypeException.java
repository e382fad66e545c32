package com.garnetor.soap;

/**
 * Thrown by <code>ServiceConnector.dispatch(Connection)</code> for a request Content-Type that is
 * not SOAP; ServiceManagerImpl answers 415.
 */
public class UnsupportedMediaTypeException extends Exception {
    private static final long serialVersionUID = 1L;

    public UnsupportedMediaTypeException(String mediaType) {
        super(mediaType);
    }

    /**
     * The media type is stored as the exception message and returned from there.
     */
    public String getUnsupportedMediaType() {
        return getMessage();
    }
}
