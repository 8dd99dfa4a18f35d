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
     * What one run of a backup set is started with. The runs here take what they need from the
     * backup set itself, so none of it is kept.
     */
    public static class StartStop
    {
        public StartStop(String backupSetId, String backupSetName, long start, long stop, String backupJob, String backupType,
                         boolean cleanupEnabled, long cdpMaxFileTime)
        {
        }
    }
}
