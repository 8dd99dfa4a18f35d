package com.ixdaria.obc.core.bset.file;

/**
 * Text of a failure for the backup log.
 */
final class ExceptionUtil {
    static String describe(Throwable t) {
        return t.getClass().getName() + ": " + t.getMessage();
    }
}
