/*
 * Drives InstanceLock over a temporary folder through its whole cycle (no marker, markRunning,
 * ageing the marker's modification time, touchRunningFile, clearRunning) and checks
 * isAnotherRunning after each step.
 */
package com.alrero.lotus;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InstanceLockTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A fresh marker means another instance; one untouched for over a minute is a dead one's. */
    @Test
    public void liveVersusStaleMarker() throws Exception
    {
        InstanceLock lock = new InstanceLock(tmp.getRoot());
        assertFalse(lock.isAnotherRunning());
        lock.markRunning();
        assertTrue(lock.isAnotherRunning());
        File marker = lock.getRunningFile();
        // A marker backdated by 62 s must still read as live, and one backdated by 66 s as stale,
        // so the age cutoff lies between those two values.
        marker.setLastModified(System.currentTimeMillis() - 62000L);
        assertTrue("a live instance touches only every ~62 s", lock.isAnotherRunning());
        marker.setLastModified(System.currentTimeMillis() - 66000L);
        assertFalse(lock.isAnotherRunning());
        lock.touchRunningFile();
        assertTrue(lock.isAnotherRunning());
        lock.clearRunning();
        assertFalse(lock.isAnotherRunning());
    }
}
