/*
 * Runs cbs on its own thread over a temporary install whose home.txt names a data home holding one
 * file set scheduled for the current hour and minute. The test waits for the backup copy and the
 * set's Backup.log line, then writes cbs.stop and checks cbs.log and the marker files under
 * system. The find, read and write helpers work on plain files under the temporary folder; read
 * gives "" for a missing file, so the polling loops can begin before cbs creates anything.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CbsTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** cbs starts, backs a set up when its schedule falls due, and ends on a stop request. */
    @Test
    public void scheduledBackupThenStop() throws Exception
    {
        // The schedule uses the minute read just below. Near the end of a minute, waiting 6 s
        // moves the test into the next minute, so that minute is not over before cbs can start and
        // find the set due.
        if(Calendar.getInstance().get(Calendar.SECOND) >= 55)
        {
            Thread.sleep(6000L);
        }
        Calendar now = Calendar.getInstance();
        final File install = tmp.newFolder("install");
        File data = tmp.newFolder("data");
        File src = tmp.newFolder("src");
        File dst = tmp.newFolder("dst");
        write(new File(install, "config.ini"), "productCode=cbp\n");
        write(new File(install, "home.txt"), data.getPath() + "\n");
        write(new File(src, "report.txt"), "quarterly figures");
        write(new File(data, "config/settings.sys"), "<settings language=\"en\" loginName=\"alice\">\n"
            + "<backupSet id=\"1001\" name=\"Docs\" type=\"FILE\">\n"
            + "<source path=\"" + src.getPath() + "\"/>\n"
            + "<destination id=\"2001\" name=\"Local\" folder=\"" + dst.getPath() + "\"/>\n"
            + "<schedule name=\"Now\" hour=\"" + now.get(Calendar.HOUR_OF_DAY) + "\" minute=\"" + now.get(Calendar.MINUTE) + "\"/>\n"
            + "</backupSet>\n</settings>\n");
        // cbs.main blocks until a stop request, so it runs on its own thread while the test polls
        // and later joins it.
        Thread main = new Thread()
        {
            public void run()
            {
                cbs.main(new String[] {install.getPath()});
            }
        };
        main.start();
        File copy = null;
        File homeLog = new File(data, "log/Backup.log");
        String added = "[Docs(1001)] [New File] " + new File(src, "report.txt").getPath();
        // Polls every 100 ms for at most 300 rounds, about 30 s, until the copy exists under dst
        // and the data home's Backup.log holds the set's New File line.
        for(int i = 0; i < 300 && (copy == null || read(homeLog).indexOf(added) < 0); i++)
        {
            Thread.sleep(100L);
            copy = find(dst, "report.txt");
        }
        assertTrue("backed up", copy != null);
        assertTrue("output in the data home's log", read(homeLog).indexOf(added) > 0);
        assertEquals("quarterly figures", read(copy));
        assertTrue(new File(install, "system/cbs.running").exists());
        assertEquals("log folder writable by its owner alone", "rwxr-xr-x",
            PosixFilePermissions.toString(Files.getPosixFilePermissions(new File(install, "log").toPath())));

        // An empty cbs.stop file is the stop request; the join gives cbs up to 10 s to end.
        write(new File(install, "system/cbs.stop"), "");
        main.join(10000L);
        assertFalse("cbs ended", main.isAlive());
        File logFile = new File(install, "log/cbs.log");
        String log = "";
        // cbs.log can still be growing after the thread ends, so it is re-read for up to 5 s until
        // the last expected line shows.
        for(int i = 0; i < 50 && log.indexOf("Scheduler Stopped") < 0; i++)
        {
            Thread.sleep(100L);
            log = read(logFile);
        }
        String[] lines = {"cbs Version='1.7.2.0'", "OS Name='", "Java Vendor='", "Starting Scheduler", "Stopping Scheduler", "Scheduler Stopped"};
        for(int i = 0; i < lines.length; i++)
        {
            // (?s) lets .* cross lines. Each expected text must follow a "[yyyy/mm/dd
            // hh:mm:ss][info] " prefix, and Pattern.quote keeps its dots and quotes literal.
            assertTrue(lines[i], log.matches("(?s).*\\[\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\\]\\[info\\] " + java.util.regex.Pattern.quote(lines[i]) + ".*"));
        }
        // cbs removes the stop file itself; this waits up to 5 s for that before both markers are
        // checked gone.
        for(int i = 0; i < 50 && new File(install, "system/cbs.stop").exists(); i++)
        {
            Thread.sleep(100L);
        }
        assertFalse(new File(install, "system/cbs.stop").exists());
        assertFalse(new File(install, "system/cbs.running").exists());
    }

    /**
     * Depth-first search in which a folder is replaced by the result of searching it, so only a
     * plain file called name is returned, the first met in listFiles order; a null listing gives
     * null.
     */
    private static File find(File dir, String name)
    {
        File[] files = dir.listFiles();
        for(int i = 0; files != null && i < files.length; i++)
        {
            File f = files[i].isDirectory() ? find(files[i], name) : files[i];
            if(f != null && f.getName().equals(name))
            {
                return(f);
            }
        }
        return(null);
    }

    private static String read(File f) throws Exception
    {
        return(f.exists() ? new String(Files.readAllBytes(f.toPath())) : "");
    }

    private static void write(File f, String text) throws Exception
    {
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }
}
