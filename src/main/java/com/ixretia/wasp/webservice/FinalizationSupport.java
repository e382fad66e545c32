package com.ixretia.wasp.webservice;

import com.garnetor.debug.Category;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Clean-up of collected objects: <code>register(object, action)</code> runs <code>action</code>
 * at the first <code>doFinalization()</code> (the service manager's reference-queue timer task)
 * after the object has been garbage collected. The action must not refer to the object.
 */
public class FinalizationSupport {
    private static final Category log = Category.getCategory("com.ixretia.wasp.webservice.FinalizationSupport");

    private static final ReferenceQueue queue = new ReferenceQueue();

    /** Reference -> Runnable */
    private static final Map actions = new HashMap();

    public static void register(Object object, Runnable action) {
        synchronized (actions) {
            actions.put(new WeakReference(object, queue), action);
        }
    }

    /** Runs the actions of the objects collected so far. */
    public static void doFinalization() {
        Reference ref;
        while ((ref = queue.poll()) != null) {
            Runnable action;
            synchronized (actions) {
                action = (Runnable) actions.remove(ref);
            }
            try {
                if (action != null) {
                    action.run();
                }
            } catch (RuntimeException e) {
                log.error("Finalization action failed", e);
            }
        }
    }
}
