package com.ixdaria.obc.core.bset.file;

/**
 * A file task cannot be set up for its entry.
 */
public class BackupFileException extends RuntimeException {
}
