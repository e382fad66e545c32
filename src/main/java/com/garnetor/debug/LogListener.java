package com.garnetor.debug;

/**
 * Parameter type of <code>Category.addLogListener</code> (W299); implemented by
 * <code>com.ixretia.wasp.monitoring.FireEventLogListener</code>. Receives log records (category,
 * level, message, throwable).
 */
public interface LogListener {
}
