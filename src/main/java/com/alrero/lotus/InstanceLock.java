package com.alrero.lotus;

import java.io.File;
import java.io.IOException;

/**
 * Keeps one scheduler per base folder: a running marker (system/cbs.running) that the live
 * instance touches about every 60 s, and a stop-request file (system/cbs.stop) that a user
 * creates to stop it.
 */
public class InstanceLock
{
    /**
     * A marker younger than this belongs to a live instance. It is above the about 62 s gap
     * between two touches and below the 65 s that a second instance waits before it looks again.
     */
    static final long RUNNING_AGE = 64000L;

    private final File runningFile;
    private final File stopFile;

    public InstanceLock(File baseDir)
    {
        File dir = new File(baseDir, "system");
        this.runningFile = new File(dir, "cbs.running");
        this.stopFile = new File(dir, "cbs.stop");
    }

    public boolean isAnotherRunning()
    {
        return(runningFile.exists() && System.currentTimeMillis() - runningFile.lastModified() < RUNNING_AGE);
    }

    public void markRunning()
    {
        try
        {
            touchRunningFile();
        }
        catch(IOException e)
        {
            System.err.println(new StringBuffer("[InstanceLock] Failed to create ").append(runningFile.getPath()).append(": ").append(e.getMessage()).toString());
        }
    }

    public void touchRunningFile() throws IOException
    {
        runningFile.getParentFile().mkdirs();
        if(!runningFile.createNewFile() && !runningFile.setLastModified(System.currentTimeMillis()))
        {
            throw new IOException(new StringBuffer("Failed to touch ").append(runningFile.getPath()).toString());
        }
    }

    public File getRunningFile()
    {
        return(runningFile);
    }

    public void clearRunning()
    {
        runningFile.delete();
    }

    public boolean isStopRequested()
    {
        return(stopFile.exists());
    }

    public void clearStopRequest()
    {
        stopFile.delete();
    }
}
