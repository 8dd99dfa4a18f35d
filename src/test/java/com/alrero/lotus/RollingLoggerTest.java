/*
 * Feeds RollingLogger five lines against a 30-byte limit with two rolled files kept, then checks
 * which lines remain in cbs.log, .1 and .2.
 */
package com.alrero.lotus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RollingLoggerTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A file that would pass the limit rolls to .1, .1 to .2, and only `keep` old files stay. */
    @Test
    public void rollsAndKeepsCount() throws Exception
    {
        File log = new File(tmp.getRoot(), "cbs.log");
        RollingLogger logger = new RollingLogger(log, 30L, 2, 60000L);
        for(int i = 0; i < 5; i++)
        {
            logger.log("line " + i + " 123456789");
            logger.flush();
        }
        assertEquals("line 4 123456789", read(log));
        assertEquals("line 3 123456789", read(new File(tmp.getRoot(), "cbs.log.1")));
        assertEquals("line 2 123456789", read(new File(tmp.getRoot(), "cbs.log.2")));
        assertFalse(new File(tmp.getRoot(), "cbs.log.3").exists());
        logger.log("a");
        logger.log("b");
        logger.flush();
        assertEquals("line 4 123456789\na\nb", read(log));
    }

    private static String read(File f) throws Exception
    {
        return(new String(Files.readAllBytes(f.toPath())).trim().replace(System.getProperty("line.separator"), "\n"));
    }
}
