/*
 * Checks Scheduler.getDueTime at a fixed time of 10:30:45 for a start already reached, an earlier
 * hour, and a start one minute ahead.
 */
package com.alrero.lotus;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;

public class SchedulerTest
{
    /** The due time is today's hour:minute once reached (its whole minute included), else yesterday's. */
    @Test
    public void dueTimeIsLatestDailyStart()
    {
        Calendar c = Calendar.getInstance();
        c.set(2026, Calendar.MARCH, 1, 10, 30, 45);
        c.set(Calendar.MILLISECOND, 0);
        long now = c.getTimeInMillis();
        c.set(Calendar.SECOND, 0);
        assertEquals(c.getTimeInMillis(), Scheduler.getDueTime(10, 30, now));
        c.set(Calendar.HOUR_OF_DAY, 2);
        assertEquals(c.getTimeInMillis(), Scheduler.getDueTime(2, 30, now));
        c.set(2026, Calendar.FEBRUARY, 28, 10, 31, 0);
        // 10:31 is not yet reached at 10:30:45, so the due time is 10:31 on the previous day,
        // which here crosses into the previous month.
        assertEquals("later today gives yesterday, across the month", c.getTimeInMillis(), Scheduler.getDueTime(10, 31, now));
    }
}
