package com.alrero.lotus;

/**
 * Holds the log the sessions of this data home are reported to.
 */
public class SessionManager
{
    private LogManager logManager;

    public SessionManager(LogManager logManager)
    {
        this.logManager = logManager;
    }
}
