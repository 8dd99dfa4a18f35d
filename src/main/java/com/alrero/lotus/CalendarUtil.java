package com.alrero.lotus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Calendar helpers of the survey job: setting date and time fields, the report's ISO date and
 * reading backup job ids ("yyyy-MM-dd-HH-mm-ss") back as dates.
 */
public final class CalendarUtil
{
    /** Sets year, month (0-based) and day of month. */
    public static void setDate(Calendar c, int year, int month, int day)
    {
        c.set(year, month, day);
    }

    /** Sets hour of day, minute, second and millisecond. */
    public static void setTime(Calendar c, int hour, int minute, int second, int millis)
    {
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, second);
        c.set(Calendar.MILLISECOND, millis);
    }

    /** Returns the time as ISO 8601 text with the local offset, e.g. 2026-03-05T10:20:30+0800. */
    public static String formatTime(long time)
    {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(new Date(time));
    }

    /**
     * Reads a backup job id ("yyyy-MM-dd-HH-mm-ss", local time) as a date.
     * @throws IllegalArgumentException if the text is no job id.
     */
    public static Date parseTime(String jobId)
    {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        f.setLenient(false);
        try
        {
            return f.parse(jobId);
        }
        catch (ParseException e)
        {
            throw new IllegalArgumentException("Invalid job id " + jobId);
        }
    }
}
