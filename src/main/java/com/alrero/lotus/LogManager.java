/*
 * Appends one line per call to a file named after the category, but only when the LogConfig check
 * for that level and category passes. logInfo and logError just choose the level word and pass
 * everything to the synchronized log method. As a result, calls on one instance write whole lines
 * that never interleave. Each call creates the log folder when needed, opens the file in append
 * mode, writes one line and closes the file.
 */
package com.alrero.lotus;

import com.ixdaria.afc.util.DateFormatter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes "[timestamp][LEVEL] [source] text" lines to log/<category>.log under the data home,
 * leaving out what the log configuration switches off.
 */
public class LogManager implements EventLogger
{
    private File baseDir;
    private LogConfig config;

    public LogManager(File baseDir, LogConfig config)
    {
        this.baseDir = baseDir;
        this.config = config;
    }

    public File getBaseDir()
    {
        return(baseDir);
    }

    public void logInfo(String source, String category, String msg)
    {
        log("INFO", source, category, msg);
    }

    public void logError(String source, String category, String msg)
    {
        log("ERROR", source, category, msg);
    }

    private synchronized void log(String level, String source, String category, String msg)
    {
        if(!config.isEnabled(level, category))
        {
            return;
        }
        File logDir = new File(baseDir, "log");
        // The result is not checked; if the folder cannot be made, the FileWriter below throws and
        // the catch reports it.
        logDir.mkdirs();
        try
        {
            // The true flag appends to existing lines; category "Backup" writes log/Backup.log.
            PrintWriter out = new PrintWriter(new FileWriter(new File(logDir, category + ".log"), true));
            try
            {
                out.println(new StringBuffer(DateFormatter.getTimestamp()).append("[").append(level).append("] [").append(source).append("] ").append(msg).toString());
            }
            finally
            {
                out.close();
            }
        }
        catch(IOException e)
        {
            // Failures only reach standard error, so callers of logInfo or logError never see an
            // exception.
            System.err.println(new StringBuffer("Cannot write to log \"").append(category).append("\": ").append(e.getMessage()).toString());
        }
    }
}
