package com.garnetor.wasp.server.adaptor;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import org.garnetor.util.RuntimeWrappedException;

/**
 * The server-side object passed as first argument of an asynchronous service method; collects the
 * result set by the method (directly or through a Proxy over the user's AsyncReturn sub-
 * interface, whose <code>setResult(x)</code> calls land in {@link #invoke}).
 */
public class AsyncReturnImpl implements InvocationHandler, org.garnetor.wasp.types.AsyncReturn {
    private boolean finished;
    private Object result;
    private Exception exception;

    /**
     * @param args the arguments of the call (the invoker reads its holders itself after
     *             {@link #waitForFinish()})
     */
    public AsyncReturnImpl(Object[] args) {
    }

    public synchronized boolean isFinished() {
        return finished;
    }

    /** Reports the result; only the first result or exception counts. */
    public synchronized void setResult(Object value) {
        if (!finished) {
            result = value;
            finished = true;
            notifyAll();
        }
    }

    public synchronized void throwException(Exception e) {
        if (!finished) {
            exception = e;
            finished = true;
            notifyAll();
        }
    }

    /** Blocks until a result or an exception is reported (an interrupt counts as the latter). */
    public synchronized void waitForFinish() {
        while (!finished) {
            try {
                wait();
            } catch (InterruptedException e) {
                throwException(e);
            }
        }
    }

    /** @return the result; rethrows a reported exception (a checked one wrapped) */
    public synchronized Object getReturnValue() {
        if (exception instanceof RuntimeException) {
            throw (RuntimeException) exception;
        } else if (exception != null) {
            throw new RuntimeWrappedException(exception);
        }
        return result;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        if ("setResult".equals(name) && args != null && args.length == 1) {
            setResult(args[0]);
        } else if ("equals".equals(name) && args != null && args.length == 1) {
            return Boolean.valueOf(proxy == args[0]);
        } else if ("hashCode".equals(name) && args == null) {
            return new Integer(System.identityHashCode(proxy));
        } else if ("toString".equals(name) && args == null) {
            return "AsyncReturn[" + (finished ? "finished" : "waiting") + "]";
        }
        return null;
    }
}
