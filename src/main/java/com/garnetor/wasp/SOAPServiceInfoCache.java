package com.garnetor.wasp;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.xml.namespace.QName;

import org.garnetor.wasp.wsdl.SOAPServiceInfo;

/**
 * Cache of SOAPServiceInfo objects built from WSDL, by definition (identity), service name and
 * implementation class; cleared at shutdown.
 */
public class SOAPServiceInfoCache {
    private static final Map cache = new HashMap();

    /**
     * @param serviceName  the wsdl:service, or null for the first one
     * @param serviceClass the class implementing the service (its methods are the operations)
     * @return the service info, built at the first call
     */
    public static SOAPServiceInfo getServiceInfo(Definition definition, QName serviceName, Class serviceClass)
            throws WSDLException {
        synchronized (cache) {
            Map infos = (Map) cache.get(definition);
            if (infos == null) {
                infos = new HashMap();
                cache.put(definition, infos);
            }
            Object key = Arrays.asList(new Object[] {serviceName, serviceClass});
            SOAPServiceInfo info = (SOAPServiceInfo) infos.get(key);
            if (info == null) {
                info = new SOAPServiceInfo(definition, serviceName, serviceClass);
                infos.put(key, info);
            }
            return info;
        }
    }

    public static void destroy() {
        synchronized (cache) {
            cache.clear();
        }
    }
}
