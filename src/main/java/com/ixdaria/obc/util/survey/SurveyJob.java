/*
 * Schedules and sends a roughly monthly report of computer information, together with counts of
 * recently backed-up sets and destinations. The scheduling state is kept in three fields: the last
 * upload time, the retry flag and the next upload time. It is persisted as a single UploadRecord
 * in a block database under the base directory's system/RoutineJob folder, and the constructor
 * reads it once. A caller first asks getNextStartDelay for a delay in milliseconds and later calls
 * doUpload, which records success or sets the retry flag that the next delay calculation reads.
 * Both public methods open the database into the db field and close it in finally, and saveRecord
 * and prepareUpload work through that field.
 */
package com.ixdaria.obc.util.survey;

import com.ixdaria.afc.db.bdb.BlockDB;
import com.ixdaria.afc.db.bdb.IBptree;
import com.ixdaria.afc.util.ComputerInfo;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.Sleeper;
import com.ixdaria.afc.util.TimeUtil;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.obx.cxp.cloud.ProxySettings;
import com.alrero.lotus.BackupStatsReader;
import com.alrero.lotus.CalendarUtil;
import com.alrero.lotus.EventLogger;
import com.alrero.lotus.PathUtil;
import com.alrero.lotus.ProxyAwareCertPinnedFetcher;
import com.alrero.lotus.RuntimeFlags;
import com.alrero.lotus.ServerUtil;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

public final class SurveyJob
{
    /**
     * Credentials copied into the report header on each upload.
     */
    private String loginName = null;
    private String loginToken = null;

    /**
     * Epoch milliseconds of the last successful upload, or -1 if none is recorded; set by
     * markUploaded.
     */
    private long lastUploadTime = -1;
    /**
     * True once the first send and all ten retries in doUpload have failed; cleared by
     * markUploaded, and while it is set getNextStartDelay takes its delay from getRetryDelay.
     */
    private boolean retry = false;
    /**
     * Epoch milliseconds of the planned upload, or -1 before one is computed; saved with the
     * record whenever it changes by at least a minute.
     */
    private long nextUploadTime = -1;

    private EventLogger logger = null;
    /**
     * Random slot chosen per instance and never saved: day 1 to 28, so the date exists in every
     * month, hour 0 to 11, and minute and second 0 to 59. It is read only while no upload has been
     * recorded.
     */
    private int uploadDay = (int) ((Math.random() * 28) + 1);
    private int uploadHour = (int) (Math.random() * 12);
    private int uploadMinute = (int) (Math.random() * 60);
    private int uploadSecond = (int) (Math.random() * 60);

    private File baseDir = null;
    /**
     * Handle for the current public call; the constructor uses its own local handle, so this stays
     * null until getNextStartDelay or doUpload runs, and saveRecord does nothing before then.
     */
    private BlockDB db = null;

    /**
     * Passed to ServerUtil.getHost to choose the host the report is sent to.
     */
    private boolean secure = false;

    /**
     * Creates an instance of <tt>SurveyJob</tt> for uploading computer info.
     *
     * @param loginName the login name of CXP server.
     * @param loginToken the login token of CXP server.
     * @param logger the <tt>EventLogger</tt> object for logging purpose.
     */
    public SurveyJob(String loginName, String loginToken, EventLogger logger, File baseDir, boolean secure)
    {
        this.loginName = loginName;
        this.loginToken = loginToken;
        this.logger = logger;
        this.secure = secure;
        this.baseDir = baseDir;

        // Prepare upload record
        UploadRecord record = getUploadRecord();
        if (record != null)
        {
            lastUploadTime = record.getLastUploadTime();
            retry = record.isRetry();
            nextUploadTime = record.getNextUploadTime();
        }
    }

    /**
     * Calculates the starting time of the next uploads operation in milliseconds.
     * @return the starting time of the next uploads operation in milliseconds.
     */
    public final long getNextStartDelay()
    {
        long startDelay = 0;

        try
        {
            // Opened so that the saveRecord calls in the branches below can persist a newly
            // computed schedule.
            db = openDb();

            // Returns the starting time of the next uploads operation in milliseconds.
            if (lastUploadTime == -1)
            {
                // Never be uploaded
                Calendar now = TimeUtil.getCalendar();
                Calendar next;

                // A pending retry takes priority over the normal schedule, here and in the branch
                // for an existing upload.
                if (retry)
                {
                    startDelay = getRetryDelay();
                }
                else
                {
                    // With a stored plan, upload now once it has passed or when the current day,
                    // hour and minute match the random slot; otherwise wait out the remainder.
                    if (nextUploadTime != -1)
                    {
                        // Upload time is calculated
                        if ((System.currentTimeMillis() > nextUploadTime)
                          || ((now.get(Calendar.DAY_OF_MONTH) == uploadDay)
                            && (now.get(Calendar.HOUR_OF_DAY) == uploadHour)
                            && (now.get(Calendar.MINUTE) == uploadMinute)))
                        {
                            // Upload immediately
                            startDelay = 0L;
                        }
                        else
                        {
                            // Upload time is not reached yet
                            startDelay = nextUploadTime - System.currentTimeMillis();
                        }
                    }
                    else
                    {
                        // Upload time is not calculated
                        next = now;
                        // next is the same object as now, so this moves now as well; milliseconds
                        // are left as read. Example: now the 20th and slot the 5th at 03:10:00
                        // gives the 5th of this month, which has passed, so the 5th of next month
                        // is used.
                        next.set(next.get(Calendar.YEAR), next.get(Calendar.MONTH), uploadDay, uploadHour, uploadMinute, uploadSecond);
                        if (System.currentTimeMillis() > next.getTimeInMillis())
                        {
                            // Next month
                            next.add(Calendar.MONTH, 1);
                        }
                        // Saved so that a later call in the same month reuses this time instead of
                        // a new random slot.
                        nextUploadTime = next.getTimeInMillis();
                        saveRecord();
                        startDelay = next.getTimeInMillis() - System.currentTimeMillis();
                    }
                }
            }
            else
            {
                if (retry)
                {
                    startDelay = getRetryDelay();
                }
                else
                {
                    // Already been uploaded

                    // Current time
                    Calendar now = TimeUtil.getCalendar();
                    // Already uploaded and no retry pending: the schedule follows the last
                    // upload's day and time of day.
                    int nowMonth = now.get(Calendar.MONTH);
                    int nowDay = now.get(Calendar.DAY_OF_MONTH);
                    int nowHour = now.get(Calendar.HOUR_OF_DAY);
                    int nowMinute = now.get(Calendar.MINUTE);

                    // Last upload time
                    Calendar last = TimeUtil.getCalendar();
                    last.setTimeInMillis(lastUploadTime);
                    int lastMonth = last.get(Calendar.MONTH);
                    int lastDay = last.get(Calendar.DAY_OF_MONTH);
                    int lastHour = last.get(Calendar.HOUR_OF_DAY);
                    int lastMinute = last.get(Calendar.MINUTE);
                    int lastSecond = last.get(Calendar.SECOND);

                    // Next upload time
                    Calendar next = TimeUtil.getCalendar();

                    // Already uploaded in the current month
                    if (lastMonth == nowMonth)
                    {
                        // The month fields match, so the next upload is one month on, on the last
                        // upload's day and time of day; for example, last on the 10th at 09:30:15
                        // gives the 10th of the following month at 09:30:15.
                        next.add(Calendar.MONTH, 1); // next month

                        // Starting time of the next upload
                        CalendarUtil.setDate(next, next.get(Calendar.YEAR), next.get(Calendar.MONTH), lastDay);
                        CalendarUtil.setTime(next, lastHour, lastMinute, lastSecond, 0);
                        // Persists only if the minute differs from the stored plan.
                        setNextUploadTime(next);
                        if (System.currentTimeMillis() > next.getTimeInMillis())
                        {
                            startDelay = 0L;
                        }
                        else
                        {
                            startDelay = next.getTimeInMillis() - System.currentTimeMillis();
                        }
                    }
                    else
                    {
                        // Upload immediately if it is on the same time
                        if ((nowDay == lastDay) && (nowHour == lastHour) && (nowMinute == lastMinute))
                        {
                            // A new month has begun and the clock is at the last upload's day,
                            // hour and minute, so start at once.
                            startDelay = 0L;
                        }
                        else
                        {
                            // Next day to start upload
                            int day = (nowDay > lastDay) ? nowDay : lastDay;

                            // Next upload time
                            CalendarUtil.setDate(next, next.get(Calendar.YEAR), next.get(Calendar.MONTH), day);
                            // Uses the later of today and the last upload's day, at the last
                            // upload's time of day. Example: last upload on the 10th at 09:30 and
                            // now the 15th at 14:00 gives the 15th at 09:30, already past, so the
                            // check below moves it to the 16th; now the 3rd gives the 10th at
                            // 09:30, still ahead.
                            CalendarUtil.setTime(next, lastHour, lastMinute, lastSecond, 0);

                            // Adjust to next day
                            if ((System.currentTimeMillis() > next.getTimeInMillis())
                              && ((next.get(Calendar.DAY_OF_MONTH) != now.get(Calendar.DAY_OF_MONTH))
                                || (next.get(Calendar.HOUR_OF_DAY) != now.get(Calendar.HOUR_OF_DAY))
                                || (next.get(Calendar.MINUTE) != now.get(Calendar.MINUTE))))
                            {
                                // Not applied when the computed time falls in the current minute,
                                // so that case starts at once instead of a day later.
                                next.add(Calendar.DAY_OF_MONTH, 1); // next day
                            }

                            // Starting time of the next upload
                            setNextUploadTime(next);
                            // A time within the current minute but already past gives a zero delay
                            // rather than a negative one.
                            if (System.currentTimeMillis() > next.getTimeInMillis())
                            {
                                startDelay = 0L;
                            }
                            else
                            {
                                startDelay = next.getTimeInMillis() - System.currentTimeMillis();
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            if (RuntimeFlags.logEnabled)
            {
                logger.logError("SurveyJob.getNextStart", "Survey", "Failed to get next start time, error = " + e.getMessage());
            }
            // Any exception gives -1, and the finally block below still closes the database and
            // logs completion.
            return -1;
        }
        finally
        {
            try
            {
                if (db != null)
                {
                    db.close();
                }
            }
            catch (IOException e)
            {
                if (RuntimeFlags.logEnabled)
                {
                    logger.logError("SurveyJob.getNextStart", "Survey", "Failed to close the BDB file, error = " + e.getMessage());
                }
            }

            if (RuntimeFlags.logEnabled)
            {
                logger.logInfo("SurveyJob.getNextStart", "Survey", "Finished to get next start time.");
            }
        }
        return startDelay;
    }

    /**
     * Gets the starting time of the next report uploading after an upload operation failed.
     * @return the starting time of the next report uploading after an upload operation failed.
     */
    private long getRetryDelay()
    {
        // Before the planned time the retry simply waits for it.
        if (System.currentTimeMillis() < nextUploadTime)
        {   // Upload time is not reached yet
            return nextUploadTime - System.currentTimeMillis();
        }

        Calendar next;
        Calendar now = TimeUtil.getCalendar();
        Calendar scheduled = TimeUtil.getCalendar();
        scheduled.setTimeInMillis(nextUploadTime);

        // Upload immediately if it is the scheduled minute
        if ((scheduled.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH))
          && (scheduled.get(Calendar.HOUR_OF_DAY) == now.get(Calendar.HOUR_OF_DAY))
          && (scheduled.get(Calendar.MINUTE) == now.get(Calendar.MINUTE)))
        {
            // Inside the planned minute the retry starts at once.
            return 0L;
        }

        next = TimeUtil.getCalendar();
        // Otherwise retry tomorrow at the time of day of the last upload, or of the missed planned
        // time if none was ever made. Example: planned the 5th at 09:30, now the 5th at 10:00 with
        // no earlier upload gives the 6th at 09:30.
        next.add(Calendar.DAY_OF_MONTH, 1); // next day
        /* Get last upload time */
        Calendar last = TimeUtil.getCalendar();
        if (lastUploadTime == -1)
        {
            last.setTimeInMillis(nextUploadTime);
        }
        else
        {
            last.setTimeInMillis(lastUploadTime);
        }
        // Starting time of the next upload
        CalendarUtil.setTime(next, last.get(Calendar.HOUR_OF_DAY), last.get(Calendar.MINUTE), last.get(Calendar.SECOND), 0);

        // Saving the new plan makes the next call find it still ahead and return only the
        // remaining wait.
        setNextUploadTime(next);
        return next.getTimeInMillis() - System.currentTimeMillis();
    }

    /**
     * Sets the next system survey uploading operation time.
     * @param next the next system survey uploading operation time.
     */
    private void setNextUploadTime(Calendar next)
    {
        // Compares down to the minute, so a plan that differs only in seconds or milliseconds is
        // not rewritten and repeated calls avoid a database write; with nextUploadTime at -1 the
        // stored side is a moment near the epoch, so any real time differs and is saved.
        Calendar scheduled = TimeUtil.getCalendar();
        scheduled.setTimeInMillis(nextUploadTime);
        // Skip if the scheduled minute is unchanged
        if ((scheduled.get(Calendar.YEAR) == next.get(Calendar.YEAR))
          && (scheduled.get(Calendar.MONTH) == next.get(Calendar.MONTH))
          && (scheduled.get(Calendar.DAY_OF_MONTH) == next.get(Calendar.DAY_OF_MONTH))
          && (scheduled.get(Calendar.HOUR_OF_DAY) == next.get(Calendar.HOUR_OF_DAY))
          && (scheduled.get(Calendar.MINUTE) == next.get(Calendar.MINUTE)))
        {
            return;
        }

        nextUploadTime = next.getTimeInMillis();

        // Update upload record
        saveRecord();
    }

    /**
     * Uploads the work station computer information items to the collection
     * server.
     * @param ps the proxy settings
     * @param bsetList all backup sets under the given user.
     * @param bsStatReader the backup statistics reader that support reading the
     * last backup job ID.
     */
    public final void doUpload(ProxySettings ps, ArrayList bsetList, BackupStatsReader bsStatReader)
    {
        if (RuntimeFlags.logEnabled)
        {
            logger.logInfo("SurveyJob.doUpload", "Survey", "Start to upload computer information.");
        }

        // Get current timestamp for report
        String isoDate = CalendarUtil.formatTime(System.currentTimeMillis());

        try
        {
            // Opened here so that markUploaded and saveRecord can persist the outcome.
            db = openDb();

            SurveyInfo info = new SurveyInfo(ComputerInfo.getInstance(),
                                             collectStats(bsetList, bsStatReader),
                                             isoDate);
            ReportHeader header = new ReportHeader("request", "report", "compInfo",
                                                   loginName, loginToken, info);
            ReportEnvelope env = new ReportEnvelope(header);

            // Refresh the BDB lock before uploading
            prepareUpload();

            // One initial send, then up to ten more; each is preceded by a lock refresh and
            // followed on failure by a five-minute wait, so an unreachable server holds this call
            // for about fifty minutes before retry is set.
            if (!sendReport(env, ps))
            {   // Fail to upload, retry it.
                boolean uploaded = false;
                for (int i = 1; i <= 10; i++)
                {
                    prepareUpload(); // Refresh the BDB lock

                    if (!sendReport(env, ps))
                    {
                        if (RuntimeFlags.logEnabled)
                        {
                            logger.logInfo("SurveyJob.retryUpload", "Survey", "Retry " + i + " / 10" + " times to upload system survey ");
                        }
                        // Waits for 5 minutes.
                        waitBeforeRetry(5);
                    } else {
                        uploaded = true;
                        // Success on any attempt clears retry and records the time.
                        markUploaded();
                        break;
                    }
                }
                if (!uploaded)
                {
                    // Reached only after all eleven attempts fail; getNextStartDelay then goes
                    // through getRetryDelay.
                    retry = true;

                    // Save to BDB
                    saveRecord();
                }
            }
            else
            {
                markUploaded();
            }
        }
        catch (Exception e)
        {
            // An exception, such as a failure while building the report, is only logged, and retry
            // and lastUploadTime keep their values.
            if (RuntimeFlags.logEnabled)
            {
                logger.logInfo("SurveyJob.doUpload", "Survey", "Failed to upload computer information, error = " + e.getMessage());
            }
        }
        finally
        {
            try
            {
                if (db != null)
                {
                    db.close();
                }
            }
            catch (IOException e)
            {
                if (RuntimeFlags.logEnabled)
                {
                    logger.logError("SurveyJob.doUpload", "Survey", "Failed to close the BDB file, error = " + e.getMessage());
                }
            }

            if (RuntimeFlags.logEnabled)
            {
                logger.logInfo("SurveyJob.doUpload", "Survey", "Finished to upload computer information.");
            }
        }
    }

    /**
     * Builds two count maps, backup sets by type and destinations by storage type, counting only
     * sets and destinations whose latest backup is within 30 days. Destinations of a skipped set
     * are never examined. Example: three sets of one type, one of them stale, give a count of 2
     * for that type.
     */
    private SurveyStats collectStats(ArrayList bsetList, BackupStatsReader bsStatReader)
    {
        HashMap bSetCounts = new HashMap();
        HashMap dstCounts = new HashMap();

        for (int i = 0; i < bsetList.size(); i++)
        {
            BackupSet bset = (BackupSet) bsetList.get(i);

            if (isInvalidBackupSet(bset, bsStatReader))
            {
                continue;
            }

            String type = bset.getType();
            Integer count = (Integer) bSetCounts.get(type);
            if (count == null)
            {   // The first time hits, the number of backup sets is 1.
                bSetCounts.put(type, new Integer(1));
            }
            else
            {
                bSetCounts.put(type, new Integer(count.intValue() + 1));
            }

            // Computing the number of destinations of backup set.
            ArrayList dstList = bset.getDestinationSettings().getDestinations();
            for (int j = 0; j < dstList.size(); j++)
            {
                AbstractDestination dst = (AbstractDestination) dstList.get(j);
                if (isInvalidDestination(bset, dst, bsStatReader))
                {
                    continue;
                }

                // Destinations are grouped by the type of their storage.
                String dstType = dst.getStorage("", null).getType();
                Integer dstCount = (Integer) dstCounts.get(dstType);
                if (dstCount == null)
                {   // The first time hits, the number of destinations is one.
                    dstCounts.put(dstType, new Integer(1));
                }
                else
                {
                    dstCounts.put(dstType, new Integer(dstCount.intValue() + 1));
                }
            }
        }
        return new SurveyStats(bSetCounts, dstCounts);
    }

    /**
     * Returns true, meaning skip, when the latest job ID cannot be read or isRecentBackup rejects
     * it.
     */
    private boolean isInvalidBackupSet(BackupSet bset, BackupStatsReader bsStatReader)
    {
        String latestJobId = null;
        try
        {
            // The statistics entry for the set holds its latest job ID, which isRecentBackup
            // parses as a time.
            latestJobId = bsStatReader.readStat("BACKUP_STATISTICS", bset.getID());
        }
        catch (IOException e)
        {
            if (RuntimeFlags.logEnabled)
            {
                logger.logError("SurveyJob.isInvalidBSet", "Survey",
                                "Failed to retrieve the last backup job ID of backup set "
                                + bset.getName() + " (" + bset.getID() + ")"
                                + ", error = " + e.getMessage());
            }
            return true;
        }
        if (!isRecentBackup(latestJobId))
        {
            if (RuntimeFlags.logEnabled)
            {
                logger.logInfo("SurveyJob.isInvalidBSet", "Survey", "Skip backup set " + bset.getName() + " (" + bset.getID() + ")");
            }
            return true;
        }
        return false;
    }

    /**
     * Applies the same rule to each destination, using that destination's own latest job ID within
     * the set.
     */
    private boolean isInvalidDestination(BackupSet bset,
                                         AbstractDestination dst,
                                         BackupStatsReader bsStatReader)
    {
        String latestJobId = null;

        try
        {
            latestJobId = bsStatReader.readDestinationStat("BACKUP_STATISTICS", bset.getID(), dst.getID());
        }
        catch (IOException e)
        {
            if (RuntimeFlags.logEnabled)
            {
                logger.logError("SurveyJob.isInvalidDestination", "Survey",
                                "Failed to retrieve the last backup job ID of backup set "
                                + bset.getName() + " (" + bset.getID() + ")"
                                + ", destination " + dst.getName() + " (" + dst.getID() + ")"
                                + ", error = " + e.getMessage());
            }
            return true;
        }
        if (!isRecentBackup(latestJobId))
        {
            if (RuntimeFlags.logEnabled)
            {
                logger.logInfo("SurveyJob.isInvalidDestination", "Survey",
                               "Skip backup set " + bset.getName() + " (" + bset.getID() + ")"
                               + ", destination " + dst.getName() + " (" + dst.getID() + ")");
            }
            return true;
        }
        return false;
    }

    /**
     * Checks whether the last backup job was run within the last 30 days.
     */
    private static boolean isRecentBackup(String latestJobId)
    {
        // The empty ID is tested first because it cannot be parsed as a time.
        if ("".equals(latestJobId))
        {   // Never been backup, value is ""
            return false;
        }

        // Job IDs are parsed as timestamps, so the ID itself tells when the job ran.
        long latestBackupTimestamp = CalendarUtil.parseTime(latestJobId).getTime();
        // 2592000000 ms is 30 × 24 × 3600 × 1000. Example: a job 29 days old (2505600000 ms)
        // counts, while one exactly 30 days old does not, because the test is strict.
        if ((System.currentTimeMillis() - latestBackupTimestamp) < 2592000000L)
        {   // Backup within 30 days
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Updates the last activity and the lock file of the BDB before
     * uploading the report.
     */
    private void prepareUpload()
    {
        // Does nothing without an open handle, for example before either public method has run.
        if (db == null)
        {
            return;
        }

        // Called before every send and once a minute during retry waits, so the open database's
        // activity time and lock file are refreshed throughout a long upload.
        db.setLastActivity();

        db.updateLockFile();
        if (RuntimeFlags.logEnabled)
        {
            logger.logInfo("SurveyJob.prepareUpload", "Survey", "Updated the last modified time of lck file");
        }
    }

    /**
     * Uploads computer info to the collection server.
     *
     * @param ps the proxy settings.
     * @return true if and only if the processing is complete and successful.
     */
    private boolean sendReport(ReportEnvelope env, ProxySettings ps)
    {
        InputStream is = null;

        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            Writer writer = null;
            // The writer must be closed before the buffer is read, or characters still buffered
            // would be missing from the XML.
            try
            {
                if (baos != null)
                {
                    writer = new BufferedWriter(new OutputStreamWriter(baos, "UTF-8"));
                    env.writeTo(writer);
                }
            }
            finally
            {
                if (writer != null)
                {
                    writer.close();
                }
            }
            // Decoded with the same charset it was written in.
            String xmlString = baos.toString("UTF-8");

            HashMap params = new HashMap();
            // The XML goes as the single "content" parameter to port 443 of the host chosen by
            // secure.
            params.put("content", xmlString);

            // Ignore the response
            is = ProxyAwareCertPinnedFetcher.openStream(ps,
                                                        ServerUtil.getHost(secure),
                                                        "443",
                                                        "/cls/api/ConfigCheck.do",
                                                        params);

            // Read one byte of the response
            is.read(new byte[1]);

            // Success means only that the stream opened and one byte was read without an
            // IOException; the response content is not checked.
            if (RuntimeFlags.logEnabled)
            {
                logger.logInfo("SurveyJob.isUploadSuccess", "Survey", "Uploaded computer information successfully");
            }
        }
        catch (IOException e)
        {
            if (RuntimeFlags.logEnabled)
            {
                logger.logInfo("SurveyJob.isUploadSuccess", "Survey", "Failed to upload computer information, error = " + e.getMessage());
            }
            // Only IOException counts as a failure here; other exceptions propagate to doUpload's
            // catch, which ends the upload without setting retry.
            return false;
        }
        finally
        {
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                    if (RuntimeFlags.logEnabled)
                    {
                        logger.logError("SurveyJob.isUploadSuccess", "Survey", "Failed to close input stream");
                    }
                }
            }
        }
        return true;
    }

    /**
     * Marks the report as uploaded with current system time.
     */
    private void markUploaded()
    {
        // Called after any successful send; clearing retry returns scheduling to the monthly path.
        lastUploadTime = System.currentTimeMillis();
        retry = false;
        // Update lastUploadTime and retry to BDB
        saveRecord();
    }

    private UploadRecord getUploadRecord()
    {
        // A local handle, opened and closed here, separate from the db field.
        BlockDB db = null;

        try
        {
            db = openDb();

            // iterate once only
            for (Iterator it = db.iterator(); it.hasNext();)
            {
                // Returns the first element; saveRecord keeps at most one.
                return (UploadRecord) it.next();
            }
            return null;
        }
        catch (IOException e)
        {
            if (RuntimeFlags.logEnabled)
            {
                logger.logError("SurveyJob.getUploadRecord", "Survey",
                                "Failed to retrieve the BDB file, " + "error = " + e.getMessage());
            }
            // A read failure is treated like no record.
            return null;
        }
        finally
        {
            if (db != null)
            {
                try
                {
                    db.close();
                }
                catch (IOException e)
                {
                    if (RuntimeFlags.logEnabled)
                    {
                        logger.logError("SurveyJob.getUploadRecord", "Survey",
                                        "Failed to close the BDB file, " + "error = " + e.getMessage());
                    }
                }
            }
        }
    }

    private void saveRecord()
    {
        // Without an open handle the in-memory state is kept, but nothing is written.
        if (db == null)
        {
            return;
        }

        // Update record
        try
        {
            // Make sure this is the only one record
            for (Iterator it = db.iterator(); it.hasNext();)
            {
                // Deletes every existing record before inserting, so the file holds one record and
                // getUploadRecord's first element is the current state.
                it.next();
                it.remove();
            }
            // Create new record
            UploadRecord record = new UploadRecord(lastUploadTime, retry, nextUploadTime);
            // Keyed by the last upload time as text, which is "-1" if no upload has been made.
            db.insert(new IBptree.SimpleKey(Long.toString(lastUploadTime)), record);

            if (RuntimeFlags.logEnabled)
            {
                logger.logInfo("SurveyJob.save2Bdb", "Survey",
                               "Updated the last upload time " + lastUploadTime
                               + ", current month retry "+ retry
                               + " and next upload time " + nextUploadTime);
            }
        }
        catch (IOException e)
        {
            if (RuntimeFlags.logEnabled)
            {
                // On failure the fields keep their new values while the file keeps whatever the
                // loop above left.
                logger.logError("SurveyJob.save2Bdb", "Survey", "Failed to update record, error = " + e.getMessage());
            }
        }
    }

    private BlockDB openDb()
    {
        // The database lives in RoutineJob under the base directory's system folder, which is
        // created if missing.
        File dbDir = new File(PathUtil.resolveDir(this.baseDir, "system"), "RoutineJob");
        if (!FileUtil.exists(dbDir))
        {
            FileUtil.mkdirs(dbDir);
        }
        File file = new File(dbDir, "cinfo.bdb");
        // The database is created only when cinfo.bdb is absent; otherwise the existing file is
        // opened with mode "rw".
        boolean create = !FileUtil.exists(file);

        return new BlockDB(null,
                           dbDir,                       // the directory.
                           "cinfo",                     // the file name prefix.
                           IBptree.SimpleKey.class,     // key class.
                           UploadRecord.class,          // element class.
                           create,                      // create a new database if absent.
                           true,
                           "rw",
                           128, 16, (short) 32,
                           12, (byte) 7, 2, 1);
    }

    private void waitBeforeRetry(int minutes)
    {
        // Five one-minute sleeps, each after a lock refresh, so the lock file is touched about
        // once a minute during the five-minute pause.
        for (int i = 0; i < 5; i++)
        {
            // Keep the BDB lock alive while waiting
            prepareUpload();
            new Sleeper().sleep(60000L);
        }
    }
}
