package com.alrero.lotus;

/**
 * Holds the log the tokens of this data home are reported to.
 */
public class TokenManager
{
    private LogManager logManager;

    public TokenManager(LogManager logManager)
    {
        this.logManager = logManager;
    }
}
