package com.alrero.lotus;

/**
 * Holds the token manager and the log the schedules of this data home use.
 */
public class ScheduleManager
{
    private TokenManager tokenManager;
    private LogManager logManager;

    public ScheduleManager(TokenManager tokenManager, LogManager logManager)
    {
        this.tokenManager = tokenManager;
        this.logManager = logManager;
    }
}
