package com.ixdaria.obc.core.bset.file;

/**
 * Follows a single task; the file tasks are built without one.
 */
public interface TaskListener {
}
