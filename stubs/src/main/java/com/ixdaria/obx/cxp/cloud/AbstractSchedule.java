// Stand-in for the maker's schedule model: a daily schedule at hour:minute, and the start/stop of one run.
package com.ixdaria.obx.cxp.cloud;

public class AbstractSchedule
{
    private String name;
    private int hour;
    private int minute;

    public AbstractSchedule(String name, int hour, int minute)
    {
        this.name = name;
        this.hour = hour;
        this.minute = minute;
    }

    public String getName()
    {
        return(name);
    }

    public int getHour()
    {
        return(hour);
    }

    public int getMinute()
    {
        return(minute);
    }

    /**
     * What one run of a backup set is started with.
     */
    public static class StartStop
    {
        private String backupSetId;
        private String backupSetName;
        private long start;
        private long stop;
        private String backupJob;
        private String backupType;
        private boolean cleanupEnabled;
        private long cdpMaxFileTime;

        public StartStop(String backupSetId, String backupSetName, long start, long stop, String backupJob, String backupType,
                         boolean cleanupEnabled, long cdpMaxFileTime)
        {
            this.backupSetId = backupSetId;
            this.backupSetName = backupSetName;
            this.start = start;
            this.stop = stop;
            this.backupJob = backupJob;
            this.backupType = backupType;
            this.cleanupEnabled = cleanupEnabled;
            this.cdpMaxFileTime = cdpMaxFileTime;
        }

        public String getBackupSetId()
        {
            return(backupSetId);
        }

        public String getBackupSetName()
        {
            return(backupSetName);
        }

        public long getStart()
        {
            return(start);
        }

        public long getStop()
        {
            return(stop);
        }

        public String getBackupJob()
        {
            return(backupJob);
        }

        public String getBackupType()
        {
            return(backupType);
        }

        public boolean isCleanupEnabled()
        {
            return(cleanupEnabled);
        }

        public long getCdpMaxFileTime()
        {
            return(cdpMaxFileTime);
        }
    }
}
