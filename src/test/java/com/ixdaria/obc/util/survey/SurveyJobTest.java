/*
 * Tests the survey upload: how SurveyJob schedules the next upload, kept as an UploadRecord in a
 * BlockDB under the base folder, the report it posts, and the pinned-certificate fetch that
 * carries it. A local HTTPS server started once for the class writes received reports to a shared
 * file, so tests delete that file first and read it back with received(). System properties point
 * the fetch at localhost and at the SHA-256 pin of the server's own certificate. Each test builds
 * its own install, home and base folders.
 */
package com.ixdaria.obc.util.survey;

import static org.junit.Assert.*;

import com.alrero.lotus.BackupStatsReader;
import com.alrero.lotus.EventLogger;
import com.alrero.lotus.ProxyAwareCertPinnedFetcher;
import com.alrero.lotus.Scheduler;
import com.ixdaria.afc.db.bdb.BlockDB;
import com.ixdaria.afc.db.bdb.IBptree;
import com.ixdaria.afc.util.ComputerInfo;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.obx.cxp.cloud.PooledDestination;
import com.ixdaria.obx.cxp.cloud.ProxySettings;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.SurveyServer;

public class SurveyJobTest
{
    /**
     * One day in milliseconds, used for the 31-day and one-month checks.
     */
    private static final long DAY = 86400000L;
    private static final String PATH = "/cls/api/ConfigCheck.do";
    /**
     * File where the server writes the reports it receives; it is shared by all tests.
     */
    private static File out;
    private static HttpsServer server;
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Keystore by keytool, stand-in server on port 443, host and pin settings. */
    @BeforeClass
    public static void startServer() throws Exception
    {
        File ks = new File(dir.getRoot(), "survey.p12");
        out = new File(dir.getRoot(), "reports.txt");
        // keytool makes a fresh RSA key pair with a self-signed certificate for localhost in a
        // PKCS12 store, and a non-zero exit fails the class setup.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "survey",
            "-keyalg", "RSA", "-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "secret").inheritIO().start();
        assertEquals(0, p.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new FileInputStream(ks), "secret".toCharArray());
        // The pin is the SHA-256 of the certificate's DER encoding, Base64-encoded into
        // cbs.survey.pin for the fetcher to compare against.
        byte[] pin = MessageDigest.getInstance("SHA-256").digest(store.getCertificate("survey").getEncoded());
        System.setProperty("cbs.survey.host", "localhost");
        System.setProperty("cbs.survey.pin", Base64.getEncoder().encodeToString(pin));
        server = SurveyServer.start(ks, "secret", out, 443);
    }

    @AfterClass
    public static void stopServer()
    {
        server.stop(0);
    }

    private static String jobId(long time)
    {
        // Job ids are the local time formatted to the second, the form the stats file stores.
        return new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date(time));
    }

    /** Records job ids where BackupStatsReader reads them. */
    private static void stats(File home, String setId, String text) throws Exception
    {
        File f = new File(home, setId + "/stats.properties");
        f.getParentFile().mkdirs();
        // Prefixes every line with BACKUP_STATISTICS, so "=T\n.2001=T" becomes
        // "BACKUP_STATISTICS=T\nBACKUP_STATISTICS.2001=T": the set entry followed by one entry per
        // destination.
        Files.write(f.toPath(), text.replaceAll("(^|\n)", "$1BACKUP_STATISTICS").getBytes("UTF-8"));
    }

    private static BlockDB db(File base)
    {
        // Opens the RoutineJob upload database under the base folder, keyed by SimpleKey and
        // holding UploadRecord values.
        return new BlockDB(null, new File(base, "system/RoutineJob"), "cinfo", IBptree.SimpleKey.class, UploadRecord.class,
                           true, true, "rw", 128, 16, (short) 32, 12, (byte) 7, 2, 1);
    }

    private static UploadRecord record(File base) throws Exception
    {
        // Reads the first record the database iterates to.
        return (UploadRecord) db(base).iterator().next();
    }

    private static void save(File base, UploadRecord r) throws Exception
    {
        BlockDB db = db(base);
        db.insert(new IBptree.SimpleKey("x"), r);
        db.close();
    }

    private SurveyJob job(File base)
    {
        // A job whose logger drops every line, working on the given base folder.
        return new SurveyJob("alice", "TRIAL", new EventLogger()
        {
            public void logInfo(String s, String c, String m) {}
            public void logError(String s, String c, String m) {}
            public File getBaseDir() { return null; }
        }, base, false);
    }

    private static String received() throws Exception
    {
        // Empty when the server has received nothing since the file was last deleted.
        return out.exists() ? new String(Files.readAllBytes(out.toPath())) : "";
    }

    @Test
    public void uploadPostsFactsAndCountsAndRecordsIt() throws Exception
    {
        File install = tmp.newFolder(), home = tmp.newFolder();
        Files.write(new File(install, "config.ini").toPath(), "productCode=cbp\n".getBytes("UTF-8"));
        new File(home, "config").mkdirs();
        Files.write(new File(home, "config/settings.sys").toPath(), ("<settings language=\"en\" loginName=\"alice\">"
            + "<backupSet id=\"1001\" name=\"Docs\" type=\"FILE\"><source path=\"/d\"/>"
            + "<destination id=\"2001\" name=\"L\" folder=\"/b\"/></backupSet></settings>").getBytes("UTF-8"));
        String now = jobId(System.currentTimeMillis());
        // Set 1001 and its destination 2001 both have a backup from just now, so both are counted.
        stats(home, "1001", "=" + now + "\n.2001=" + now);
        ProjectInfo info = new ProjectInfo(install.getPath(), home.getPath(), true);
        long before = System.currentTimeMillis();
        out.delete();
        // Uploads using the data home's stats, then records the upload in the log manager's base
        // folder.
        info.getSurveyReport().doUpload(null, info.getProfileManager().getBackupSets(), new BackupStatsReader(info.getRootDir()));

        String xml = received();
        ComputerInfo ci = ComputerInfo.getInstance();
        assertTrue(xml, xml.startsWith("<?xml") && xml.contains("loginName=\"alice\""));
        assertTrue(xml, xml.contains("hostName=\"" + ci.getHostName() + "\" osName=\"" + ci.getOsName() + "\" osVersion=\""
            + ci.getOsVersion() + "\" osArch=\"" + ci.getOsArch() + "\" processors=\"" + ci.getProcessors() + "\""));
        // Counts are grouped by set type and by destination type, and a folder destination counts
        // as LOCAL.
        assertTrue(xml, xml.contains("<backupSet type=\"FILE\" count=\"1\"/>\n<destination type=\"LOCAL\" count=\"1\"/>"));
        UploadRecord r = record(info.getLogManager().getBaseDir());
        assertTrue(r.getLastUploadTime() >= before);
        // A successful upload stores a record that is not a retry.
        assertFalse(r.isRetry());
    }

    /** cbs's scheduler uploads a retry when its time comes, though it looks only in the minute after. */
    @Test
    public void schedulerUploadsWhenTheGivenStartIsReached() throws Exception
    {
        File install = tmp.newFolder(), home = tmp.newFolder();
        Files.write(new File(install, "config.ini").toPath(), "productCode=cbp\n".getBytes("UTF-8"));
        Files.write(new File(install, "home.txt").toPath(), (home.getPath() + "\n").getBytes("UTF-8"));
        new File(home, "config").mkdirs();
        Files.write(new File(home, "config/settings.sys").toPath(), "<settings language=\"en\" loginName=\"bob\"/>".getBytes("UTF-8"));
        long now = System.currentTimeMillis();
        // Due 59.5 s into the current minute, pushed on by a minute if less than 1 s away: at
        // 12:00:10.0 it is 12:00:59.5, but at 12:00:58.8 it becomes 12:01:59.5.
        long due = now - now % 60000L + 59500L;
        if (due - now < 1000L)
        {
            due += 60000L;
        }
        // A pending retry record due at that time, in the data home that home.txt lists.
        save(home, new UploadRecord(-1, true, due));
        out.delete();
        // The scheduler finds the home through the install folder's home.txt and runs on its own
        // thread.
        Scheduler scheduler = new Scheduler(install.getPath(), null);
        Thread t = new Thread(scheduler);
        t.start();
        // Polls every 200 ms until the report arrives or until 10 s past the due time.
        while (System.currentTimeMillis() < due + 10000L && !received().contains("loginName=\"bob\""))
        {
            Thread.sleep(200L);
        }
        // Stops the scheduler and waits up to 5 s for its thread so it does not outlive the test.
        scheduler.shutdown();
        t.join(5000L);
        assertTrue(received().contains("loginName=\"bob\""));
    }

    @Test
    public void collectStatsSkipsSetsAndDestinationsWithoutRecentBackup() throws Exception
    {
        File home = tmp.newFolder();
        // old is 31 days back, outside the window that counts as recent.
        String now = jobId(System.currentTimeMillis()), old = jobId(System.currentTimeMillis() - 31 * DAY);
        ArrayList sets = new ArrayList();
        String[] types = { "FILE", "FILE", "FILE", "Lotus Notes" };
        for (int i = 0; i < types.length; i++)
        {
            BackupSet s = new BackupSet("10" + i, "S" + i, types[i]);
            s.getDestinations().add(new AbstractDestination("20" + i, "D", "/b"));
            sets.add(s);
        }
        ((BackupSet) sets.get(0)).getDestinations().add(new AbstractDestination("211", "Old", "/c"));
        ((BackupSet) sets.get(0)).getDestinations().add(new AbstractDestination("212", "Never", "/d"));
        ((BackupSet) sets.get(3)).getDestinations().add(new PooledDestination("300", "P", new ArrayList()));
        // Set 100 counts once with destination 200; 211 is old and 212 has no entry, so neither
        // counts.
        stats(home, "100", "=" + now + "\n.200=" + now + "\n.211=" + old);
        // Set 101 is old throughout, so neither it nor its destination counts.
        stats(home, "101", "=" + old + "\n.201=" + old);
        // Set 102 has a recent destination entry but no set entry, so it is skipped as a whole.
        stats(home, "102", ".202=" + now);
        // Set 103 counts as Lotus Notes; 203 is old, while the pooled destination 300 is recent
        // and counts as POOL.
        stats(home, "103", "=" + now + "\n.203=" + old + "\n.300=" + now);
        out.delete();
        job(tmp.newFolder()).doUpload(null, sets, new BackupStatsReader(home));
        String xml = received();
        // The result is one FILE set, one Lotus Notes set, one LOCAL destination and one POOL
        // destination.
        assertTrue(xml, xml.contains("<backupSet type=\"FILE\" count=\"1\"/>\n<backupSet type=\"Lotus Notes\" count=\"1\"/>\n"
            + "<destination type=\"LOCAL\" count=\"1\"/>\n<destination type=\"POOL\" count=\"1\"/>\n</compInfo>"));
    }

    @Test
    public void neverUploadedScheduleIsSavedAndSurvivesRestart() throws Exception
    {
        File base = tmp.newFolder();
        long t0 = System.currentTimeMillis();
        // With no record, the job picks a delay of up to 31 days and saves the resulting time.
        long first = job(base).getNextStartDelay();
        assertTrue(first > 0 && first <= 31 * DAY);
        assertEquals(t0 + first, record(base).getNextUploadTime(), 2000);
        // A second job reuses the saved time, so its delay is shorter only by the time that has
        // passed.
        long second = job(base).getNextStartDelay();
        assertTrue(first - second >= 0 && first - second < 2000);
    }

    @Test
    public void uploadedThisMonthWaitsOneMonth() throws Exception
    {
        File base = tmp.newFolder();
        long now = System.currentTimeMillis();
        // Uploaded just now and not a retry, the next start is one month on, 28 to 31 days, with
        // an hour of slack either way.
        save(base, new UploadRecord(now, false, now - DAY));
        long delay = job(base).getNextStartDelay();
        assertTrue(delay >= 28 * DAY - 3600000L && delay <= 31 * DAY + 3600000L);
        assertEquals(now + delay, record(base).getNextUploadTime(), 2000);
    }

    @Test
    public void retryWaitsForScheduledTimeElseRetriesNextDay() throws Exception
    {
        File base = tmp.newFolder();
        long now = System.currentTimeMillis();
        save(base, new UploadRecord(-1, true, now + 3600000L));
        // A retry due in an hour waits that hour.
        assertEquals(3600000L, job(base).getNextStartDelay(), 2000);
        save(base, new UploadRecord(-1, true, now - now % 60000L));
        // A retry due at the start of the current minute runs now, with zero delay.
        assertEquals(0L, job(base).getNextStartDelay());
        // A retry whose time passed two days ago is pushed to about a day from now, stays a retry,
        // and its new time is saved.
        save(base, new UploadRecord(-1, true, now - 2 * DAY));
        long delay = job(base).getNextStartDelay();
        assertEquals(DAY, delay, 3600000L + 2000);
        assertTrue(record(base).isRetry());
        assertEquals(now + delay, record(base).getNextUploadTime(), 2000);
    }

    @Test
    public void untrustedOrUnreachableServerIsIOException() throws Exception
    {
        HashMap params = new HashMap();
        params.put("content", "x");
        String pin = System.getProperty("cbs.survey.pin");
        out.delete();
        // Replaces the pin property so the server certificate no longer matches it, and the fetch
        // must fail with an IOException.
        System.setProperty("cbs.survey.pin", new String(new char[64]).replace('\0', '0'));
        try
        {
            ProxyAwareCertPinnedFetcher.openStream(null, "localhost", "443", PATH, params);
            fail("untrusted certificate accepted");
        }
        catch (IOException expected) {}
        // Restores the real pin so that the proxy case can fail only because of the proxy.
        System.setProperty("cbs.survey.pin", pin);
        try
        {
            // With a proxy set to localhost port 1 the fetch fails; the empty report file
            // afterwards shows that no connection went directly to the server.
            ProxyAwareCertPinnedFetcher.openStream(new ProxySettings("localhost", 1), "localhost", "443", PATH, params);
            fail("proxy not used");
        }
        catch (IOException expected) {}
        // Neither attempt delivered a report.
        assertEquals("", received());
    }
}
