package com.ixretia.wasp.webservice;

import java.util.Map;

/**
 * Base of the per-call/per-endpoint/per-instance context objects holding a context-data map
 * (set by the subclass).
 */
public class CurrentContextImpl {
    protected Map data;

    public CurrentContextImpl() {
    }
}
