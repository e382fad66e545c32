package org.ixretia.wasp.webservice;

import org.garnetor.transport.Connection;

/**
 * A service that works directly on the transport connection; served on GET/PUT/DELETE maps too.
 */
public interface RawService {
    public void process(Connection connection) throws Exception;
}
