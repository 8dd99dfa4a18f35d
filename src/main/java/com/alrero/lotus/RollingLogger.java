package com.alrero.lotus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Buffers log lines and writes them to a file every flush interval, on the thread that runs it,
 * until closed. A file that would grow past maxBytes is first rolled to name.1 (name.1 to
 * name.2 and so on), keeping at most keep old files.
 */
public class RollingLogger implements Runnable
{
    private static final String EOL = System.getProperty("line.separator");

    private final File file;
    private final long maxBytes;
    private final int keep;
    private final long flushMillis;
    private StringBuffer buffer = new StringBuffer();
    private boolean closed = false;

    public RollingLogger(File file, long maxBytes, int keep, long flushMillis)
    {
        this.file = file;
        this.maxBytes = maxBytes;
        this.keep = keep;
        this.flushMillis = flushMillis;
    }

    public synchronized void log(String line)
    {
        buffer.append(line).append(EOL);
    }

    public void run()
    {
        synchronized(this)
        {
            while(!closed)
            {
                try
                {
                    wait(flushMillis);
                }
                catch(InterruptedException e)
                {
                    return;
                }
                flush();
            }
        }
    }

    /**
     * Writes the buffered lines. A write failure is reported and the lines are dropped.
     */
    public synchronized void flush()
    {
        if(buffer.length() == 0)
        {
            return;
        }
        byte[] bytes = buffer.toString().getBytes();
        buffer = new StringBuffer();
        try
        {
            if(file.length() > 0 && file.length() + bytes.length > maxBytes)
            {
                roll();
            }
            FileOutputStream out = new FileOutputStream(file, true);
            try
            {
                out.write(bytes);
            }
            finally
            {
                out.close();
            }
        }
        catch(IOException e)
        {
            System.err.println(new StringBuffer("[RollingLogger] Failed to write ").append(file.getPath()).append(": ").append(e.getMessage()).toString());
        }
    }

    private void roll()
    {
        new File(file.getPath() + "." + keep).delete();
        for(int i = keep - 1; i >= 1; i--)
        {
            new File(file.getPath() + "." + i).renameTo(new File(file.getPath() + "." + (i + 1)));
        }
        file.renameTo(new File(file.getPath() + ".1"));
    }

    /**
     * Writes what is left and ends run().
     */
    public synchronized void close()
    {
        flush();
        closed = true;
        notifyAll();
    }
}
