package com.ixretia.wasp.webservice;

import com.garnetor.debug.Category;
import com.garnetor.wasp.ClassSpace;
import com.garnetor.wasp.server.adaptor.InstanceNumberLimitor;
import java.util.Map;
import org.garnetor.config.Configurable;
import org.garnetor.wasp.server.InvalidStateTransitionException;
import org.ixretia.wasp.webservice.ServiceInstance;
import org.ixretia.wasp.webservice.ServiceInstanceContext;

/**
 * One service implementation (object or lazily created class) with its state machine, request
 * counting, TTL and limits. A new instance must start in a request-accepting state (2 or 4).
 */
public class ServiceInstanceImpl implements ServiceInstance {
    public ServiceInstanceImpl(Object implementationOrNull, Configurable configOrNull, String name) {
        throw new UnsupportedOperationException();
    }

    public int getState() {
        throw new UnsupportedOperationException();
    }

    public void setState(int state) {
        throw new UnsupportedOperationException();
    }

    public void enable() throws InvalidStateTransitionException {
        throw new UnsupportedOperationException();
    }

    public void disable() throws InvalidStateTransitionException {
        throw new UnsupportedOperationException();
    }

    public void kill() {
        throw new UnsupportedOperationException();
    }

    public void waitForState(int mask) throws InterruptedException {
        throw new UnsupportedOperationException();
    }

    public Object getImplementationObject() throws Exception {
        throw new UnsupportedOperationException();
    }

    public void addRequest(String path, Thread thread) {
        throw new UnsupportedOperationException();
    }

    public void removeRequest(String path, Thread thread) {
        throw new UnsupportedOperationException();
    }

    public int getRequestsCount() {
        throw new UnsupportedOperationException();
    }

    public String getName() {
        throw new UnsupportedOperationException();
    }

    public void setClassSpace(ClassSpace space) {
        throw new UnsupportedOperationException();
    }

    public ClassSpace getClassSpace() {
        throw new UnsupportedOperationException();
    }

    public void setImplementationClassName(String className) {
        throw new UnsupportedOperationException();
    }

    public String getImplementationClassName() {
        throw new UnsupportedOperationException();
    }

    public Map getAttributes() {
        throw new UnsupportedOperationException();
    }

    public void setRegistered() {
        throw new UnsupportedOperationException();
    }

    public void setTTL(long ttl) {
        throw new UnsupportedOperationException();
    }

    public void setMaxInstances(Integer max) {
        throw new UnsupportedOperationException();
    }

    public InstanceNumberLimitor getInstanceNumberLimitor() {
        throw new UnsupportedOperationException();
    }

    public Category getDebugCategory() {
        throw new UnsupportedOperationException();
    }

    public Class getImplementationClass() throws ClassNotFoundException {
        throw new UnsupportedOperationException();
    }

    public ServiceInstanceContext getContext() {
        throw new UnsupportedOperationException();
    }
}
