package com.alrero.lotus;

import java.io.File;

/**
 * Receives log lines by source, category and text.
 */
public interface EventLogger
{
    void logInfo(String source, String category, String msg);

    void logError(String source, String category, String msg);

    /**
     * The folder the logs and other run data live under.
     */
    File getBaseDir();
}
