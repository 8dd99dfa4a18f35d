/*
 * Recorder replaces RunCDPCmd's runBackup with a call that only records the set, the destination
 * and the paths. The tests feed change events through addChangeInfo, run the command on a thread,
 * stop it, and inspect what would have been backed up.
 */
import static org.junit.Assert.*;

import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.action.cloud.RunCDPCmd;
import com.ixdaria.obc.core.profile.BackupSetProfile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RunCDPCmdTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Records each backup as "setId destinationId [paths]". */
    static final class Recorder extends RunCDPCmd {
        /**
         * A Vector, because the command thread adds to it while the test thread reads its size.
         */
        final Vector calls = new Vector();

        Recorder(File install) throws Exception {
            super(install.getPath());
            init();
        }

        protected void runBackup(ProjectInfo info, BackupSetProfile profile, String schedule, ArrayList paths, String destination, long cdpMaxFileTime) {
            calls.add(profile.getID() + " " + destination + " " + paths);
        }
    }

    @Test
    public void changesGroupedPerSetAndSetWithoutCdpIgnored() throws Exception {
        File a = tmp.newFolder("a");
        File b = tmp.newFolder("b");
        File c = tmp.newFolder("c");
        File dest = tmp.newFolder("dest");
        // The fixture gives each set the destination id "2" plus the set id, so sets 1 and 2 back
        // up to 21 and 22; set 3 has CDP switched off.
        Recorder cmd = new Recorder(CdpFixture.install(tmp.getRoot(), CdpFixture.set("1", true, "0", a, dest)
                + CdpFixture.set("2", true, "0", b, dest) + CdpFixture.set("3", false, "0", c, dest)));
        String ax = new File(a, "x").getPath();
        String az = new File(a, "sub/z").getPath();
        String by = new File(b, "y").getPath();
        // ax is reported twice, but the expected list holds it once and before az, so repeated
        // paths merge and the order of first report is kept.
        cmd.addChangeInfo("modify", ax, (byte) 0);
        cmd.addChangeInfo("create", by, (byte) 0);
        cmd.addChangeInfo("create", az, (byte) 0);
        cmd.addChangeInfo("modify", new File(c, "w").getPath(), (byte) 0);
        cmd.addChangeInfo("modify", ax, (byte) 0);
        Thread thread = new Thread(cmd);
        thread.start();
        // Waits up to 5 s for two calls, then 300 ms more so that an unexpected third call would
        // still be caught.
        for (int i = 0; i < 50 && cmd.calls.size() < 2; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(300);
        cmd.stop();
        thread.join(5000);
        ArrayList calls = new ArrayList(cmd.calls);
        // Sorting keeps the order in which sets are handled out of the check.
        Collections.sort(calls);
        assertEquals("[1 21 [" + ax + ", " + az + "], 2 22 [" + by + "]]", calls.toString());
    }

    @Test
    public void stopEndsLoopBeforeIntervalPassed() throws Exception {
        File a = tmp.newFolder("a");
        Recorder cmd = new Recorder(CdpFixture.install(tmp.getRoot(), CdpFixture.set("1", true, "600", a, tmp.newFolder("dest"))));
        cmd.addChangeInfo("modify", new File(a, "x").getPath(), (byte) 0);
        Thread thread = new Thread(cmd);
        thread.start();
        // 300 ms is far short of the 600 s interval, so no backup may have run by the time stop is
        // called.
        Thread.sleep(300);
        cmd.stop();
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertTrue(cmd.calls.isEmpty());
    }
}
