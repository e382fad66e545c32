package com.garnetor.debug;

/**
 * Receives every log record of the categories (see <code>Category.addLogListener</code>).
 */
public interface LogListener {
    /**
     * @param category the name of the category
     * @param level    <code>Category.DEBUG</code>, <code>INFO</code>, <code>WARN</code> or <code>ERROR</code>
     */
    public void log(String category, int level, Object message, Throwable t);
}
