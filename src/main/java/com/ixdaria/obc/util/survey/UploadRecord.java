package com.ixdaria.obc.util.survey;

import java.io.Serializable;

/**
 * The survey schedule as stored in cinfo.bdb: last upload time, retry flag and next upload time.
 */
final class UploadRecord implements Serializable
{
    private static final long serialVersionUID = 1L;

    private long lastUploadTime;
    private boolean retry;
    private long nextUploadTime;

    UploadRecord(long lastUploadTime, boolean retry, long nextUploadTime)
    {
        this.lastUploadTime = lastUploadTime;
        this.retry = retry;
        this.nextUploadTime = nextUploadTime;
    }

    long getLastUploadTime()
    {
        return lastUploadTime;
    }

    boolean isRetry()
    {
        return retry;
    }

    long getNextUploadTime()
    {
        return nextUploadTime;
    }
}
