package com.ixdaria.obc.core.bset.file;

import java.io.IOException;

/**
 * A file set cannot answer a question about its entries.
 */
public class FileSetException extends IOException {
    public FileSetException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
