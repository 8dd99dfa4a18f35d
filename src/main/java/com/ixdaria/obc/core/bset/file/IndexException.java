package com.ixdaria.obc.core.bset.file;

import java.io.IOException;

/**
 * A set's backup index cannot be checked or repaired.
 */
public class IndexException extends IOException {
    public IndexException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
