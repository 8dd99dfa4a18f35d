/*
 * Checks that DebugCDP, run on its own thread over a fixture install, copies an edit in a watched
 * source into the destination. It also checks that DebugCDP.main rejects a missing folder with an
 * exception naming that folder's absolute path.
 */
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DebugCDPTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void editInWatchedFolderReachesDestination() throws Exception {
        File src = tmp.newFolder("src");
        File dest = tmp.newFolder("dest");
        File install = CdpFixture.install(tmp.getRoot(), CdpFixture.set("1001", true, "0", src, dest));
        DebugCDP cdp = new DebugCDP(install.getPath());
        Thread thread = new Thread(cdp);
        thread.start();
        // The log names the set as name(id), here S1001(1001).
        assertTrue(CdpFixture.awaitLog(install, "Watching backup set").indexOf("S1001(1001)") > 0);
        CdpFixture.write(new File(src, "a.txt"), "edited text");
        boolean found = false;
        // Polls up to 200 times at 100 ms. The assignment inside the condition keeps the last
        // result for the assertion made after stopping.
        for (int i = 0; i < 200 && !(found = contains(dest, "edited text")); i++) {
            Thread.sleep(100);
        }
        cdp.stop();
        thread.join(5000);
        assertTrue(found);
    }

    @Test
    public void missingFolderFails() {
        File missing = new File(tmp.getRoot(), "missing");
        try {
            DebugCDP.main(new String[] {missing.getPath()});
            fail();
        } catch (Exception e) {
            assertEquals("[DebugCDP.main] CB_HOME '" + missing.getAbsolutePath() + "' does not exist.", e.getMessage());
        }
    }

    /**
     * Searches the text of every file under dir at any depth; a dir that cannot be listed gives
     * false.
     */
    private static boolean contains(File dir, String text) throws Exception {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isDirectory() ? contains(files[i], text) : CdpFixture.read(files[i]).indexOf(text) >= 0) {
                return true;
            }
        }
        return false;
    }
}
