/*
 * Logging callback with two abstract log methods; debug prefixes the message and logs at FINE only
 * when isDebugEnabled is true, which the defaults never return.
 */
package com.zoho.trident.lucene;

import java.util.logging.Level;

public interface LuceneLogger {
    void log(String message);
    void log(String message, Level level);
    default void debug(String message) {
        if (isDebugEnabled()) {
            log("[DEBUG] " + message, Level.FINE);
        }
    }
    default boolean isDebugEnabled() {
        return false;
    }
    default void setDebugEnabled(boolean enabled) {
        // Default implementation does nothing
    }
}
