/*
 * Runs CdpBackupCmd on a thread named cbs.CDP over a fixture install with one CDP set. A
 * .quota-full marker in the destination makes the edit-triggered backup fail. The test then checks
 * that cdp.log holds the run's parameters, lines from both output streams, and an info line naming
 * the edited file.
 */
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CdpBackupCmdTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void runOutputReachesCdpLog() throws Exception {
        File src = tmp.newFolder("src");
        File dest = tmp.newFolder("dest");
        File install = CdpFixture.install(tmp.getRoot(), CdpFixture.set("1001", true, "0", src, dest));
        CdpBackupCmd cmd = new CdpBackupCmd(null, install.getPath());
        Thread thread = new Thread(cmd, "cbs.CDP");
        thread.start();
        // An edit made before the set is watched could go unseen.
        CdpFixture.awaitLog(install, "Watching backup set");
        File edited = new File(src, "a.txt");
        // The marker goes in before the edit, so the backup the edit starts writes to the error
        // stream.
        CdpFixture.write(new File(dest, ".quota-full"), "");
        CdpFixture.write(edited, "edited text");
        String log = CdpFixture.awaitLog(install, "[error][CB.ErrorStream] ");
        cmd.stop();
        thread.join(5000);
        assertTrue(log, log.indexOf("[info] [cbs.RunCDPCmd.runBackup] Running CDP backup (sBackupSetID='1001', sBackupSetName='S1001', ") > 0);
        assertTrue(log, log.indexOf("sBackupType='CDP', bIsCleanupEnabled='false'") > 0);
        assertTrue(log, log.indexOf("[info][CB.OutputStream] ") > 0 && log.indexOf("[error][CB.ErrorStream] ") > 0);
        assertTrue(log, log.matches("(?s).*\\[info\\]\\S* \\[[^\\]]+\\] " + java.util.regex.Pattern.quote(edited.getPath()) + ".*"));
    }
}
