package com.alrero.lotus;

/**
 * Thrown when a Lotus Notes backup run fails as a whole.
 */
public class LotusBackupException extends Exception
{
    public LotusBackupException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
