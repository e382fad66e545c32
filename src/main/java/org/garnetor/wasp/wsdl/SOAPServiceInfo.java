package org.garnetor.wasp.wsdl;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.xml.namespace.QName;

/**
 * Service metadata: one wsdl:service of a definition with its SOAP ports, whose operations are
 * tied to the methods of the Java class implementing them.
 */
public class SOAPServiceInfo {
    private final QName serviceQName;
    private final SOAPPortInfo[] ports;

    /**
     * @param serviceName  the wsdl:service, or null for the first one
     * @param serviceClass the implementation class, or null
     */
    public SOAPServiceInfo(Definition definition, QName serviceName, Class serviceClass) throws WSDLException {
        Service service = null;
        if (serviceName != null) {
            service = definition.getService(serviceName);
        } else if (!definition.getServices().isEmpty()) {
            service = (Service) definition.getServices().values().iterator().next();
        }
        if (service == null) {
            throw new WSDLException(WSDLException.OTHER_ERROR, "No service " + serviceName + " in the WSDL");
        }
        serviceQName = service.getQName();
        Map methods = operationMethods(serviceClass);
        List list = new ArrayList();
        for (Iterator i = service.getPorts().values().iterator(); i.hasNext();) {
            Port port = (Port) i.next();
            if (SOAPPortInfo.isSOAPPort(port)) {
                list.add(new SOAPPortInfo(definition, port, methods));
            }
        }
        ports = (SOAPPortInfo[]) list.toArray(new SOAPPortInfo[list.size()]);
    }

    public QName getServiceQName() {
        return serviceQName;
    }

    /**
     * @param xmlProtocol "soap11" or "soap12"
     * @return a port of that protocol, else the first port (null if the service has no SOAP port)
     */
    public SOAPPortInfo getPortInfo(String xmlProtocol) {
        for (int i = 0; i < ports.length; i++) {
            if (ports[i].getXMLProtocol().equals(xmlProtocol)) {
                return ports[i];
            }
        }
        return ports.length > 0 ? ports[0] : null;
    }

    /**
     * Operation name -> Method, in operation order, as Java2WSDL generates and the server finds them:
     * the public instance methods but Object's, sorted by name, parameter count and parameter type
     * names; a later overload gets the first free name among <code>name2</code>, <code>name3</code>...
     * @param c the class, or null (no operations)
     */
    public static Map operationMethods(Class c) {
        Map result = new LinkedHashMap();
        if (c == null) {
            return result;
        }
        Method[] all = c.getMethods();
        List list = new ArrayList();
        Set used = new HashSet();
        for (int i = 0; i < all.length; i++) {
            Method m = all[i];
            if (m.getDeclaringClass() != Object.class && !Modifier.isStatic(m.getModifiers())
                && !m.isBridge() && !m.isSynthetic()) {
                list.add(m);
                used.add(m.getName());
            }
        }
        Collections.sort(list, new Comparator() {
            public int compare(Object o1, Object o2) {
                Method m1 = (Method) o1;
                Method m2 = (Method) o2;
                int r = m1.getName().compareTo(m2.getName());
                Class[] p1 = m1.getParameterTypes();
                Class[] p2 = m2.getParameterTypes();
                if (r == 0) {
                    r = p1.length - p2.length;
                }
                for (int i = 0; r == 0 && i < p1.length; i++) {
                    r = p1[i].getName().compareTo(p2[i].getName());
                }
                return r;
            }
        });
        Set seen = new HashSet();
        for (Iterator i = list.iterator(); i.hasNext();) {
            Method m = (Method) i.next();
            String name = m.getName();
            if (!seen.add(name)) {
                int n = 2;
                while (used.contains(name + n)) {
                    n++;
                }
                name = name + n;
                used.add(name);
            }
            result.put(name, m);
        }
        return result;
    }
}
