package com.ixdaria.obc.core.bset.file;

/**
 * Thrown by a task that leaves its file alone, such as after the run was stopped.
 */
public class SkipFileException extends RuntimeException {
}
