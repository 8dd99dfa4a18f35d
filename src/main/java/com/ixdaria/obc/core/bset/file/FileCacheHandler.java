package com.ixdaria.obc.core.bset.file;

import java.util.HashSet;

/**
 * The paths whose previous version a run with the file cache on has already kept in history.
 */
final class FileCacheHandler {
    private final HashSet paths = new HashSet();

    synchronized boolean isSkipped(String path) {
        return paths.contains(path);
    }

    synchronized void markSkipped(String path) {
        paths.add(path);
    }
}
