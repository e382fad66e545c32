package com.garnetor.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A pool of reusable objects: <code>get</code> hands out a free object or a new one from
 * <code>create</code>; <code>release</code> gives it back. Every pool is known to ObjectPool.
 */
public abstract class Pool {
    private final List free = new ArrayList();

    protected Pool() {
        ObjectPool.register(this);
    }

    /** @return a new object for the pool */
    protected abstract Object create();

    public Object get() {
        synchronized (free) {
            if (!free.isEmpty())
                return free.remove(free.size() - 1);
        }
        return create();
    }

    public void release(Object pooled) {
        synchronized (free) {
            free.add(pooled);
        }
    }

    /** Drops the free objects. */
    void clear() {
        synchronized (free) {
            free.clear();
        }
    }
}
