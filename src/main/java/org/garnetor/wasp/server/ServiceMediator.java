package org.garnetor.wasp.server;

import java.lang.reflect.Method;
import java.security.PrivilegedExceptionAction;
import java.util.Iterator;
import javax.xml.namespace.QName;

/**
 * Per-service call interceptor; chain of responsibility: call the next mediator from the
 * iterator, or <code>action.run()</code> at the end.
 */
public interface ServiceMediator {
    public Object invoke(PrivilegedExceptionAction action, String servicePath, Method method, QName operationName, Iterator remainingMediators) throws Exception;
}
