package com.alrero.lotus;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupSetProfile;
import com.ixdaria.obc.util.survey.SurveyJobWrapper;
import com.ixdaria.obx.cxp.cloud.AbstractSchedule;
import com.ixdaria.obx.cxp.cloud.ProxySettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;

/**
 * Runs the scheduled backups and the survey upload of every data home listed in the install
 * folder's home.txt. It looks once a minute, at the start of each minute, until shutdown().
 */
public class Scheduler implements Runnable
{
    private final String cbHome;
    private final ProxySettings proxySettings;
    private volatile boolean shutdown = false;
    /** Schedules due at or before this time have been handled. */
    private long lastCheck;
    /** Data home -> Long time at which its survey starts, as the job last gave it. */
    private final Hashtable surveyTimes = new Hashtable();
    /** Data home -> the Thread uploading its survey. */
    private final Hashtable surveyThreads = new Hashtable();

    /**
     * A schedule whose time lies in the current minute counts as due at the first check.
     */
    public Scheduler(String cbHome, ProxySettings proxySettings)
    {
        this.cbHome = cbHome;
        this.proxySettings = proxySettings;
        long now = System.currentTimeMillis();
        this.lastCheck = now - now % 60000L - 1L;
    }

    public void run()
    {
        while(!shutdown)
        {
            long now = System.currentTimeMillis();
            ArrayList homes = ProjectInfo.readHomeEntries(new File(cbHome));
            for(int i = 0; i < homes.size() && !shutdown; i++)
            {
                String home = ((String)homes.get(i)).trim();
                if(home.length() > 0 && homes.indexOf(homes.get(i)) == i)
                {
                    try
                    {
                        runHome(new ProjectInfo(cbHome, home, true), home, now);
                    }
                    catch(Throwable t)
                    {
                        System.err.println(new StringBuffer("[Scheduler] ").append(home).append(": ").append(t).toString());
                    }
                }
            }
            lastCheck = now;
            pause(60000L - System.currentTimeMillis() % 60000L);
        }
    }

    /**
     * Backs up each set with a schedule that fell due since the last check, then runs the survey
     * when it is due.
     */
    private void runHome(ProjectInfo info, String home, long now) throws Exception
    {
        ArrayList sets = info.getProfileManager().getBackupSets();
        for(int i = 0; i < sets.size() && !shutdown; i++)
        {
            BackupSetProfile bsp = (BackupSetProfile)sets.get(i);
            ArrayList schedules = bsp.getSchedules();
            for(int j = 0; j < schedules.size(); j++)
            {
                AbstractSchedule s = (AbstractSchedule)schedules.get(j);
                if(getDueTime(s.getHour(), s.getMinute(), now) > lastCheck)
                {
                    runBackup(info, bsp, s);
                    break;
                }
            }
        }
        runSurvey(info, home, sets, now);
    }

    /**
     * The latest start at hour:minute (local time) at or before now.
     */
    static long getDueTime(int hour, int minute, long now)
    {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if(c.getTimeInMillis() > now)
        {
            c.add(Calendar.DAY_OF_MONTH, -1);
        }
        return(c.getTimeInMillis());
    }

    private void runBackup(ProjectInfo info, BackupSetProfile bsp, AbstractSchedule s)
    {
        LogManager log = info.getLogManager();
        try
        {
            AbstractSchedule.StartStop startStop = new AbstractSchedule.StartStop(bsp.getID(), bsp.getName(),
                System.currentTimeMillis(), -1L, s.getName(), "SCHEDULE", false, -1L);
            new LogOutput(info, bsp, log).execute(startStop, null);
        }
        catch(Throwable t)
        {
            log.logError("Scheduler", "Backup", new StringBuffer(bsp.getNameAndId()).append(": ").append(t).toString());
        }
    }

    /**
     * Asks for the survey's next start, and uploads on a thread of its own once that start is
     * reached, so that its retries hold up no backup.
     */
    private void runSurvey(final ProjectInfo info, String home, final ArrayList sets, long now) throws Exception
    {
        Thread running = (Thread)surveyThreads.get(home);
        Long next = (Long)surveyTimes.get(home);
        if((running != null && running.isAlive()) || (next != null && now < next.longValue()))
        {
            return;
        }
        final SurveyJobWrapper job = info.getSurveyReport();
        // A start the job gave is due once reached: asked again in a later minute, the job would
        // move it on by a day
        long delay = next != null ? 0L : job.getNextStartDelay();
        // 0 is "start now"; -1 means the schedule could not be read, which is asked again next pass
        if(delay != 0)
        {
            if(delay > 0)
            {
                surveyTimes.put(home, new Long(System.currentTimeMillis() + delay));
            }
            return;
        }
        surveyTimes.remove(home);
        Thread t = new Thread("cbs.Survey")
        {
            public void run()
            {
                job.doUpload(proxySettings, sets, new BackupStatsReader(info.getRootDir()));
            }
        };
        t.setDaemon(true);
        surveyThreads.put(home, t);
        t.start();
    }

    private synchronized void pause(long millis)
    {
        if(!shutdown)
        {
            try
            {
                wait(millis);
            }
            catch(InterruptedException e)
            {
                shutdown = true;
            }
        }
    }

    /**
     * Ends run() at once when it waits, else after the backup it runs.
     */
    public synchronized void shutdown()
    {
        shutdown = true;
        notifyAll();
    }

    /**
     * Writes a run's output to the data home's log.
     */
    private static final class LogOutput extends BackupRunner
    {
        private final LogManager log;

        LogOutput(ProjectInfo info, BackupSetProfile bsp, LogManager log)
        {
            super(info, bsp, null);
            this.log = log;
        }

        protected void onOutput(String msg, BackupSetEvent bse)
        {
            if(msg != null)
            {
                log.logInfo("CB.OutputStream", "Backup", msg);
            }
        }

        protected void onErrorOutput(String msg, BackupSetEvent bse)
        {
            if(msg != null)
            {
                log.logError("CB.ErrorStream", "Backup", msg);
            }
        }

        protected void onInfo(String path, String opCode, String msg)
        {
            log.logInfo(logTag, "Backup", line(path, msg));
        }

        protected void onError(String path, String opCode, String msg)
        {
            log.logError(logTag, "Backup", line(path, msg));
        }

        private static String line(String path, String msg)
        {
            return("".equals(msg) ? path : new StringBuffer("[").append(msg).append("] ").append(path).toString());
        }
    }
}
