package com.alrero.lotus;

/**
 * Receives message-store updates from a task; only mail sets have one, so file tasks receive null.
 */
public interface MessageUpdater {
}
