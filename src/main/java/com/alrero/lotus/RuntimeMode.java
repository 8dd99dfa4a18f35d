package com.alrero.lotus;

/**
 * How this client runs: as a Domino server backup (serverMode) or as a Notes client backup.
 */
public final class RuntimeMode
{
    public static boolean serverMode = false;
}
