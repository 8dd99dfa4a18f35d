/*
 * Tests ProjectInfo against install and data-home folders built for each test. It covers writing
 * the home and backup-set list files, falling back when no data home is given, filtering log lines
 * by level and category, creating cloud managers and mapping their errors, and choosing license
 * file names by time zone. Each ProjectInfo reads productCode from config.ini in the install
 * folder and config/settings.sys from the data home, so the helpers write those files before
 * construction. Tests that change user.home or the default time zone restore them in finally
 * blocks.
 */
package com.ixdaria.obc.core;

import static org.junit.Assert.*;

import com.ixdaria.afc.cloud.AccessInfo;
import com.ixdaria.afc.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudSettings;
import com.ixdaria.afc.util.LocationUtil;
import com.ixdaria.obc.core.profile.BackupSetProfile;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.TimeZone;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProjectInfoTest
{
    /**
     * The line separator used by the list and log files, compared literally in the expected
     * strings.
     */
    private static final String NL = ProductType.NEW_LINE;
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The canonical path is used so the equality checks against getRootDir compare the same form
     * of path.
     */
    private File install(String code) throws IOException
    {
        File dir = tmp.newFolder().getCanonicalFile();
        write(new File(dir, "config.ini"), "productCode=" + code + "\n");
        return(dir);
    }

    private static void write(File f, String text) throws IOException
    {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
    }

    private static String read(File f) throws IOException
    {
        return(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
    }

    /** A data home whose settings.sys holds the given log element and sets. */
    private File home(String log, String sets) throws IOException
    {
        File home = tmp.newFolder().getCanonicalFile();
        write(new File(home, "config/settings.sys"), "<settings language=\"en\" loginName=\"alice\">" + log + sets + "</settings>");
        return(home);
    }

    private static String set(String id, String name, String attrs, String dest)
    {
        return("<backupSet id=\"" + id + "\" name=\"" + name + "\" type=\"FILE\" " + attrs + "><source path=\"/data\"/>" + dest + "</backupSet>");
    }

    @Test
    public void updateHomeListWritesHomeAndListFiles() throws Exception
    {
        File install = install("cbp");
        File home = home("", set("1001", "Docs", "runOnLogout=\"true\"", "") + set("1002", "Mail", "offlineBackup=\"true\" notifyDays=\"1\" notifyHours=\"2\"", ""));
        String h = home.getPath();
        ProjectInfo info = new ProjectInfo(install.getPath(), h, true);
        // Writes home.txt in the install folder and three list files under the home's config
        // folder.
        info.updateHomeList();
        assertEquals(h + NL, read(new File(install, "home.txt")));
        assertEquals("Docs=" + h + NL + "Mail=" + h + NL, read(new File(home, "config/BsList.ini")));
        // Only sets with runOnLogout land in LogoutBset.ini, written as name, name(id), home.
        assertEquals("Docs,Docs(1001)," + h + NL, read(new File(home, "config/LogoutBset.ini")));
        // notifyDays=1 and notifyHours=2 give 26 hours, that is 93,600,000 ms, written between the
        // name pair and the home.
        assertEquals("Mail,Mail(1002)," + (26 * 3600000L) + "," + h + NL, read(new File(home, "config/OfflineBset.ini")));
        assertTrue(info.getBackupSetManager().isTrial());
        assertEquals("alice", info.getBackupSetManager().getAccountInfo());
    }

    @Test
    public void homeListDropsDuplicatesAndKeepsOrder() throws Exception
    {
        File install = install("cbp");
        File home = home("", "");
        // The list holds /x twice, with this home between the duplicates.
        write(new File(install, "home.txt"), "/x" + NL + home.getPath() + NL + "/y" + NL + "/x" + NL);
        new ProjectInfo(install.getPath(), home.getPath(), true).updateHomeList();
        // Duplicates are dropped keeping first positions, and the current home moves to the end:
        // /x, /y, then the home.
        assertEquals("/x" + NL + "/y" + NL + home.getPath() + NL, read(new File(install, "home.txt")));
    }

    @Test
    public void dataHomeFallsBackToUserHomeThenInstallFolder() throws Exception
    {
        String userHome = System.getProperty("user.home");
        try
        {
            File user = tmp.newFolder().getCanonicalFile();
            System.setProperty("user.home", user.getPath());
            // With no data home (null or empty), the folder comes from the product code under
            // user.home: .cbl for cbl and .obc for an unknown code.
            assertEquals(new File(user, ".cbl"), new ProjectInfo(install("cbl").getPath(), null, true).getRootDir());
            assertEquals(new File(user, ".obc"), new ProjectInfo(install("other").getPath(), "", true).getRootDir());
            File notAFolder = tmp.newFile();
            // When user.home is a plain file, the data home falls back to the install folder
            // itself.
            System.setProperty("user.home", notAFolder.getPath());
            File install = install("cbp");
            assertEquals(install, new ProjectInfo(install.getPath(), null, true).getRootDir());
        }
        finally
        {
            System.setProperty("user.home", userHome);
        }
    }

    @Test
    public void switchedOffLevelOrCategoryWritesNothing() throws Exception
    {
        // With info and restore switched off, the info line and every Restore-category line are
        // dropped, but a Backup error is still written.
        File home = home("<log info=\"false\" restore=\"false\"/>", "");
        ProjectInfo info = new ProjectInfo(install("cbp").getPath(), home.getPath(), true);
        info.getLogManager().logInfo("Src", "Backup", "quiet");
        info.getLogManager().logError("Src", "Restore", "quiet");
        info.getLogManager().logError("Src", "Backup", "boom");
        // Each line reads [yyyy/MM/dd HH:mm:ss][LEVEL] [source] message, followed by the
        // separator.
        assertTrue(read(new File(home, "log/Backup.log")).matches("\\[\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\\]\\[ERROR\\] \\[Src\\] boom" + NL));
        assertFalse(new File(home, "log/Restore.log").exists());
    }

    @Test
    public void cloudManagerChecksTempFolderAndMapsErrors() throws Exception
    {
        // A plain file used as a parent folder, so neither the temp location nor the destination
        // folder under it can be created.
        File blocker = tmp.newFile();
        File ok = tmp.newFolder();
        String dest = "<destination id=\"2001\" name=\"Local\" folder=\"" + new File(blocker, "d") + "\"/>";
        File home = home("", set("1", "Bad", "tempLocation=\"" + new File(blocker, "t") + "\"", dest) + set("2", "Good", "", dest));
        ProjectInfo info = new ProjectInfo(install("cbp").getPath(), home.getPath(), true);
        BackupSetProfile bad = info.getProfileManager().getBackupSet("1");
        BackupSetProfile good = info.getProfileManager().getBackupSet("2");
        AbstractDestination d = good.getDestination("2001");
        try
        {
            // Bad's temp location cannot be created, so the call fails with an IOException naming
            // that folder.
            info.getCloudManager(bad, d.getAccessInfo(), d, new CloudSettings());
            fail();
        }
        catch(Exception e)
        {
            assertTrue(e instanceof IOException);
            assertTrue(e.getMessage().startsWith("Temporary folder " + new File(blocker, "t") + " is not writable"));
        }
        try
        {
            // Good uses the default temp location, so the failure moves on to the destination
            // folder and comes back as a CloudException naming the destination.
            info.getCloudManager(good, d.getAccessInfo(), d, new CloudSettings());
            fail();
        }
        catch(CloudException e)
        {
            assertEquals("Cannot connect to destination Local, error=Cannot create folder " + new File(blocker, "d"), e.getMessage());
        }
        // The per-destination temp folder tempLocation/Good/2001 is created before the destination
        // is reached.
        assertTrue(new File(good.getTempLocation(), "Good" + File.separator + "2001").isDirectory());
        // When given an access info and a folder directly, the manager's toString is that folder's
        // path.
        assertEquals(ok.getPath(), info.getCloudManager(good, new AccessInfo("S", ok.getPath()), null, null, ok.getPath()).toString());
        ok.setWritable(false);
        // Skips the rest where the folder stays writable despite setWritable(false), as it does
        // for a superuser.
        Assume.assumeFalse(ok.canWrite());
        try
        {
            info.getCloudManager(good, new AccessInfo("S", ok.getPath()), null, null, ok.getPath());
            fail();
        }
        catch(CloudException e)
        {
            // An unwritable folder surfaces as a login failure naming the access info's
            // destination.
            assertEquals("Cannot log in to destination S", e.getMessage());
        }
    }

    @Test
    public void licenseNamesFollowLocation() throws Exception
    {
        TimeZone tz = TimeZone.getDefault();
        try
        {
            // The Hong Kong zone yields the regional license name and London the default one;
            // setLocationId switches an existing LicenseNames to the region given by its code.
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Hong_Kong"));
            assertEquals("lic.license-region.example", new LicenseNames(ProjectInfo.getLocationId()).getLicenseFileName());
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
            LicenseNames names = new LicenseNames(ProjectInfo.getLocationId());
            assertEquals("lic-system.license.example", names.getSystemLicenseFileName());
            names.setLocationId(LocationUtil.getLocationIdByCode("HK"));
            assertEquals("lic-system.license-region.example", names.getSystemLicenseFileName());
        }
        finally
        {
            TimeZone.setDefault(tz);
        }
    }
}
