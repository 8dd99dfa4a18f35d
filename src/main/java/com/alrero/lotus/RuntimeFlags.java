package com.alrero.lotus;

/**
 * Process-wide switches.
 */
public final class RuntimeFlags
{
    /** Whether the routine jobs write their progress to the event log; the log's own settings still apply. */
    public static boolean logEnabled = true;
}
