/*
 * Sets up an installation's runtime context. A static initializer picks the platform helpers and
 * the location-based license names, and each instance reads its configs from the install folder,
 * then chooses the product type, the data home and the profile manager. The config, log and temp
 * paths all derive from the root dir chosen there. The managers for logs, backup sets, sessions,
 * tokens and schedules are built lazily on first request; each uses the log manager, which reads
 * the profile manager's log settings. The class also maintains home.txt, the per-home backup set
 * ini lists, and cloud storage setup with readable errors.
 */
package com.ixdaria.obc.core;

import com.ixdaria.afc.cloud.AccessInfo;
import com.ixdaria.afc.cloud.CloudConnectException;
import com.ixdaria.afc.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudLoginException;
import com.ixdaria.afc.cloud.CloudSettings;
import com.ixdaria.afc.cloud.CloudStorage;
import com.ixdaria.afc.db.bdb.DatabaseException;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.GeneralEvent;
import com.ixdaria.afc.util.JavaFileUtil;
import com.ixdaria.afc.util.LocationUtil;
import com.ixdaria.afc.util.PathUtil;
import com.ixdaria.afc.util.TextUtil;
import com.ixdaria.afc.util.WindowsUtil;
import com.ixdaria.ani.fsutil.FileSystemStat;
import com.ixdaria.ani.util.nix.NixUtil;
import com.ixdaria.obc.core.bset.file.BackupSetFileHelper;
import com.ixdaria.obc.core.bset.file.CloudRemoteBDB;
import com.ixdaria.obc.core.profile.BackupSetProfile;
import com.ixdaria.obc.core.profile.ProfileConfig;
import com.ixdaria.obc.core.profile.ProfileManager;
import com.ixdaria.obc.core.profile.RemoteProfileManager;
import com.ixdaria.obc.util.survey.SurveyJobWrapper;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.alrero.lotus.BackupSetManager;
import com.alrero.lotus.BackupSetManagerException;
import com.alrero.lotus.CloudOptionsConverter;
import com.alrero.lotus.Constants;
import com.alrero.lotus.FileNames;
import com.alrero.lotus.LanguageManager;
import com.alrero.lotus.LogConfig;
import com.alrero.lotus.LogManager;
import com.alrero.lotus.LogOption;
import com.alrero.lotus.ScheduleManager;
import com.alrero.lotus.SessionManager;
import com.alrero.lotus.TokenManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TimeZone;

import org.xml.sax.SAXException;

public class ProjectInfo
{
    public static final BackupSetFileHelper bsetFileHelper = new BackupSetFileHelper();
    /**
     * Platform helpers are set only by the static initializer. At most one of the Windows helper,
     * the Mac util and the Unix util is filled, and each stays null when its platform does not
     * match or its setup throws.
     */
    private static JavaFileUtil javaFileUtil = null;
    private static NixUtil nixUtil = null;
    private static FileSystemStat fileSystemStat = null;
    private static WindowsUtil locationHelper = null;
    private URL serverUrl = null;
    private String username = null;
    private String password = null;
    private String authToken = null;
    /**
     * Canonical path of the install folder given to the constructor. config.ini, custom.xml and
     * home.txt are found relative to it, and it becomes the root when the default home cannot be
     * created.
     */
    private String homePath = null;
    private ProfileConfig configIni;
    private CustomConfig customConfig;
    /**
     * Home asked for by the caller; null or empty means the default folder under the user's home.
     */
    private String requestedHome = null;
    /**
     * Root of all per-home data (config, log, temp), fixed by initProfile.
     */
    private String homeDir = null;
    private ProfileManager profileManager;
    /**
     * Static, so the last instance to run initProfile sets the product type that every caller of
     * getProductType and isCbpProduct sees.
     */
    private static ProductType productType = null;
    private static LicenseNames licenseFileNames = null;
    private LogManager logManager = null;
    private BackupSetManager bsetManager = null;
    private SessionManager sessionManager = null;
    private TokenManager tokenManager = null;
    /**
     * Guards only the lazy creation of the token manager.
     */
    private Object lock = new Object();
    private ScheduleManager scheduleManager;
    private boolean standalone = false;

    static
    {
        new GeneralEvent();
        try
        {
            fileSystemStat = FileSystemStat.getInstance();
            if(Constants.IS_WINDOWS)
            {
                if(WindowsUtil.available)
                {
                    locationHelper = new WindowsUtil();
                }
            }
            else if(Constants.IS_MAC)
            {
                // Set before the Mac util is created, so that folder iteration takes the Java-only
                // path from the start.
                System.setProperty("com.ixdaria.ani.fsutil.FolderIterator.javaOnly", "true");
                if(JavaFileUtil.available)
                {
                    javaFileUtil = new JavaFileUtil();
                }
            }
            else
            {
                nixUtil = NixUtil.getInstance();
            }
        }
        catch(Throwable t)
        {
            if(DebugLog.enabled)
            {
                t.printStackTrace();
            }
        }
        // Must run after the helpers are set, because getLocationId reads them; with none
        // available it gets -1 unless time-zone lookup is enabled.
        licenseFileNames = new LicenseNames(getLocationId());
    }

    /**
     * No server or credential values are passed, so the private constructor receives nulls for
     * them.
     */
    public ProjectInfo(String outputDir, String requestedHome, boolean standalone) throws IOException, SAXException
    {
        this(outputDir, requestedHome, null, null, null, null, standalone);
    }

    private ProjectInfo(String outputDir, String requestedHome, URL serverUrl, String username, String password,
                        String authToken, boolean standalone) throws IOException, SAXException
    {
        File obcHomeDir = new File(outputDir);
        this.homePath = obcHomeDir.getCanonicalPath();
        this.requestedHome = requestedHome;
        this.standalone = standalone;
        this.serverUrl = null;
        this.username = null;
        this.password = null;
        this.authToken = null;
        // Remote builds start from a default custom config and a cbf profile config instead of
        // reading files from the install folder.
        if(Constants.IS_REMOTE)
        {
            this.customConfig = new CustomConfig();
            this.configIni = new ProfileConfig("cbf");
        }
        else
        {
            File configFile = new File(obcHomeDir, "custom.xml");
            this.customConfig = new CustomConfig(configFile);
            configFile = getConfigIniFile(toFileOrNull(homePath));
            this.configIni = new ProfileConfig(configFile);
        }
        // Must come last, because initProfile reads the product code from configIni.
        initProfile();
    }

    /**
     * Tries the sources in order: the Windows helper's id, then the Mac util's location code
     * mapped to an id, then the default time zone when that lookup is enabled. The first helper
     * present decides the result even if its lookup fails, because any throwable yields -1 rather
     * than trying the next source.
     */
    public static int getLocationId()
    {
        try
        {
            if(locationHelper != null)
            {
                return(locationHelper.getLocationID());
            }
            if(javaFileUtil != null)
            {
                return(LocationUtil.getLocationIdByCode(javaFileUtil.getLocationCode()));
            }
            if(Constants.USE_TIMEZONE_LOCATION)
            {
                String timeZoneID = TimeZone.getDefault().getID();
                return(LocationUtil.getLocationIdByTimeZone(timeZoneID));
            }
        }
        catch(Throwable t)
        {
            if(DebugLog.enabled)
            {
                t.printStackTrace();
            }
        }
        return(-1);
    }

    /**
     * Returns home.txt inside the folder; a null folder gives null.
     */
    public static final File getHomeFile(File homeDir)
    {
        if(homeDir != null)
        {
            return(new File(homeDir, "home.txt"));
        }
        else
        {
            return(null);
        }
    }

    /**
     * Relocates the file only when the Windows helper exists and returns a non-empty shared folder
     * path. It keeps the last name component and moves it into that folder, so an install folder
     * named App becomes shared folder + separator + App. Otherwise the file is returned unchanged.
     */
    public static File resolveSharedFile(File site)
    {
        if(locationHelper != null)
        {
            String sharedFolder = locationHelper.getSHfolderPath((short)35);
            if(!"".equals(sharedFolder))
            {
                String filename = site.getName();
                site = new File(new StringBuffer().append(sharedFolder).append(File.separator).append(filename).toString());
            }
        }
        return(site);
    }

    /**
     * Reads home.txt from the possibly relocated install folder and keeps the first copy of each
     * repeated line in file order, so A, B, A gives A, B. A missing file is created empty and an
     * empty list is returned. Read errors propagate, unlike in readHomeEntries.
     */
    public static ArrayList readHomeEntriesUnique(File homeDir) throws IOException
    {
        File homeFile = getHomeFile(resolveSharedFile(homeDir));
        ArrayList entries = new ArrayList();
        if(!homeFile.exists())
        {
            homeFile.createNewFile();
            return(entries);
        }
        BufferedReader reader = new BufferedReader(new FileReader(homeFile.getAbsolutePath()));
        try
        {
            String line = null;
            while((line = reader.readLine()) != null)
            {
                if(!entries.contains(line))
                {
                    entries.add(line);
                }
            }
        }
        finally
        {
            reader.close();
        }
        return(entries);
    }

    /**
     * Product codes cbp and cbl get their own product types; any other code, including null, gets
     * the default type.
     */
    private void initProfile() throws IOException, SAXException
    {
        // find profile type
        String profileType = configIni.getProductCode();
        if("cbp".equals(profileType))
        {
            productType = new CbpProductType();
        }
        else if("cbl".equals(profileType))
        {
            productType = new CblProductType();
        }
        else
        {
            productType = new DefaultProductType();
        }
        // get the home dir
        String homeDir = this.requestedHome;
        // The default home is user.home plus a dot-prefixed product code, e.g. /home/user/.cbp for
        // code cbp.
        if((homeDir == null) || "".equals(homeDir))
        {
            String userHome = System.getProperty("user.home");
            String prodName = productType.getCode();
            String homeName = new StringBuffer().append(userHome).append(File.separator).append(".").append(prodName).toString();
            File defaultHome = new File(homeName).getCanonicalFile();
            homeDir = defaultHome.getAbsolutePath();
            if(!defaultHome.exists())
            {
                // Create the default home folder; fall back to the install folder if that fails
                TextUtil.makeDirs(defaultHome, true);
                // prepareFolder acts only when the Mac util exists. If the folder still does not
                // exist afterwards, the install folder is used as the home instead.
                prepareFolder(defaultHome.getAbsolutePath());
                if(!defaultHome.exists())
                {
                    homeDir = homePath;
                }
            }
        }
        this.homeDir = homeDir;
        // The root and install folders must exist before the settings file under the root's config
        // folder is handed to the profile manager.
        createDirectories();
        File conf = getSettingsFile();
        if(Constants.IS_REMOTE)
        {
            this.profileManager = new RemoteProfileManager(this, conf, serverUrl, username, password, authToken);
        }
        else
        {
            this.profileManager = new ProfileManager(this, conf);
        }
        // The profile's language is applied only in local builds.
        if(!Constants.IS_REMOTE)
        {
            LanguageManager.setLanguage(profileManager.getLanguage());
        }
    }

    /**
     * Ensures the root and the install folder exist. The config subfolder is left to writers such
     * as writeBsList, which create it when needed.
     */
    private synchronized void createDirectories()
    {
        File home = getRootDir();
        File config = toFileOrNull(homePath);
        FolderUtil.ensureExists(home);
        FolderUtil.ensureExists(config);
    }

    public static boolean isDisabled()
    {
        return(false);
    }

    public static FileSystemStat getFileSystemStat()
    {
        return(fileSystemStat);
    }

    public static WindowsUtil getLocationHelper()
    {
        return(locationHelper);
    }

    public static JavaFileUtil getJavaFileUtil()
    {
        return(javaFileUtil);
    }

    public static NixUtil getNixUtil()
    {
        return(nixUtil);
    }

    public static ObcRes getResources()
    {
        return(ObcRes.INSTANCE);
    }

    private static final File toFileOrNull(String path)
    {
        if(path != null)
        {
            return(new File(path));
        }
        else
        {
            return(null);
        }
    }

    public final File getHomeFolder()
    {
        return(toFileOrNull(homePath));
    }

    public final File getRootDir()
    {
        return(new File(homeDir));
    }

    private File getConfigDir()
    {
        return(new File(getRootDir(), "config"));
    }

    /**
     * Resolves to root/config/settings.sys; writeLanguage puts Language.ini in the same folder.
     */
    public final File getSettingsFile()
    {
        return(new File(getConfigDir(), "settings.sys"));
    }

    public final File getLogDir()
    {
        return(new File(getRootDir(), "log"));
    }

    public final ProfileManager getProfileManager()
    {
        return(profileManager);
    }

    /**
     * Canonicalises the folder first, so the folder must be non-null.
     */
    private static File getConfigIniFile(File home) throws IOException
    {
        String homedir = home.getCanonicalPath();
        return(new File(homedir, "config.ini"));
    }

    public final ProfileConfig getProfileConfig()
    {
        return(configIni);
    }

    public static ProductType getProductType()
    {
        return(productType);
    }

    public final boolean isCustomEnabled()
    {
        return(customConfig.isEnabled());
    }

    /**
     * Requires productType to have been set by some instance's initProfile first.
     */
    public static boolean isCbpProduct()
    {
        return("cbp".equals(productType.getCode()));
    }

    /**
     * Reruns only initProfile, which replaces productType, homeDir and the profile manager.
     * Managers already cached by the lazy getters keep the references they were built with.
     */
    public final void reload() throws IOException, SAXException
    {
        initProfile();
    }

    public final File getTempDir()
    {
        return(new File(getRootDir(), "temp"));
    }

    /**
     * The temp path is the set's temp location plus the set name, adjusted per destination by
     * BackupSetProfile.getTempPath. Writability is proved by creating and deleting a probe file in
     * it. Any failure becomes an IOException carrying BS_TEMP_DIR_ERROR with the configured
     * location and the cause's message.
     */
    private static String getTempPath(BackupSetProfile bsp, AbstractDestination ccp)
    {
        try
        {
            String tempLocation = bsp.getTempLocation();
            File setTempFolder = new File(tempLocation, bsp.getName());
            String tempPath = BackupSetProfile.getTempPath(ccp, setTempFolder.getAbsolutePath());
            File tmpDir = new File(tempPath);
            try
            {
                if(!TextUtil.isExist(tmpDir))
                {
                    TextUtil.createDir(tmpDir);
                }
                File tempFile = File.createTempFile("CheckWritable", "tmp", tmpDir);
                tempFile.delete();
                // Do not delete the directory
            }
            catch(Throwable e)
            {
                ObcRes resource = ObcRes.INSTANCE;
                String errmsg = resource.getMessage("BS_TEMP_DIR_ERROR", tempLocation, e.getMessage());
                throw new IOException(errmsg, e);
            }
            return(tempPath);
        }
        catch(Throwable thrown)
        {
            // Rethrows the IOException unchecked, so callers such as getCloudManager need not
            // declare it.
            throw sneakyThrow(thrown);
        }
    }

    public final CloudStorage getCloudManager(BackupSetProfile bsp, AccessInfo ai, AbstractDestination ccp, CloudSettings settings) throws CloudException
    {
        return(getCloudManager(bsp, ai, ccp, settings, getTempPath(bsp, ccp)));
    }

    /**
     * Both the backup set and the access info must be non-null; otherwise a plain RuntimeException
     * is thrown, which the catch blocks below do not intercept.
     */
    public final CloudStorage getCloudManager(BackupSetProfile bsp, AccessInfo ai, AbstractDestination ccp, CloudSettings settings, String tempPath) throws CloudException
    {
        try
        {
            if(bsp != null)
            {
                if(ai != null)
                {
                    return(CloudStorage.create(ai, new File(tempPath), settings, CloudOptionsConverter.convert(bsp.getCloudOptions())));
                }
                else
                {
                    throw new RuntimeException("[ProjectInfo.getCloudManager] AccessInfo cannot be null.");
                }
            }
            else
            {
                throw new RuntimeException("[ProjectInfo.getCloudManager] Backup set cannot be null.");
            }
        }
        catch(CloudConnectException cce)
        {
            // The storage is named by the destination's display name, or by the access info's
            // storage name when no destination is given. The underlying cause's message is
            // reported rather than the wrapper's.
            String cname;
            if(ccp == null)
            {
                cname = ai.getStorageName();
            }
            else
            {
                cname = ccp.getDisplayName();
            }
            Throwable excep = cce;
            if(cce instanceof CloudConnectException)
            {
                excep = cce.getCause();
            }
            String msg = excep.getMessage();
            ObcRes resource = ObcRes.INSTANCE;
            throw new CloudException(resource.getMessage("CLOUD_CONNECT_FAILED", cname, msg));
        }
        catch(CloudLoginException le)
        {
            // Login failures report only the storage name, without the cause.
            String cname;
            if(ccp == null)
            {
                cname = ai.getStorageName();
            }
            else
            {
                cname = ccp.getDisplayName();
            }
            ObcRes resource = ObcRes.INSTANCE;
            throw new CloudException(resource.getMessage("CLOUD_LOGIN_FAILED", cname));
        }
    }

    public final CloudRemoteBDB getRemoteBDB(BackupSetProfile bsp, String bId, String profileDir, BackupSetEvent evt, AbstractDestination ccp)
    {
        CloudSettings settings = new CloudSettings();
        // Uses fresh default cloud settings and the temp path that getTempPath has checked for
        // writability.
        return(getRemoteBDB(bsp, bId, profileDir, evt, ccp, settings, getTempPath(bsp, ccp)));
    }

    /**
     * Runs the remote database setup eagerly. A DatabaseException passes through unchanged, while
     * any other failure is printed and wrapped in a CloudException; sneakyThrow lets both escape
     * without a throws clause.
     */
    public static CloudRemoteBDB getRemoteBDB(BackupSetProfile bsp, String bId, String profileDir, BackupSetEvent evt, AbstractDestination ccp,
                                                  CloudSettings settings, String tempPath)
    {
        try
        {
            CloudRemoteBDB rb = new CloudRemoteBDB(bsp, ccp.getId(), tempPath, evt, bId, profileDir, settings);
            try
            {
                rb.execute();
            }
            catch(DatabaseException bde)
            {
                throw bde;
            }
            catch(Throwable t)
            {
                // write out the stack trace
                t.printStackTrace();
                throw new CloudException("Failed to initialize RemoteBDB.Cloud. Error=" + t.getMessage(), t);
            }
            return(rb);
        }
        catch(Throwable thrown)
        {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Unlike readHomeEntriesUnique, this reads home.txt directly in the given folder without
     * shared-folder relocation and keeps duplicate lines. It swallows every exception, so a
     * failure returns whatever lines were read so far, and a null folder gives an empty list.
     */
    public static ArrayList readHomeEntries(File homeDir)
    {
        File homeFile = getHomeFile(homeDir);
        ArrayList entries = new ArrayList();
        try
        {
            if(!homeFile.exists())
            {
                homeFile.createNewFile();
                return(entries);
            }
            BufferedReader reader = new BufferedReader(new FileReader(homeFile.getAbsolutePath()));
            try
            {
                String line = null;
                while((line = reader.readLine()) != null)
                {
                    entries.add(line);
                }
            }
            finally
            {
                reader.close();
            }
        }
        catch(Exception e)
        {
        }
        return(entries);
    }

    /**
     * Moves the current root to the end of home.txt: existing entries naming the same path are
     * dropped and the root is then appended, so A, B, C with root B becomes A, C, B. The whole
     * file is rewritten.
     */
    public final void updateHomeList()
    {
        File installDir = toFileOrNull(homePath);
        try
        {
            String line = getRootDir().getCanonicalPath();
            ArrayList entries = readHomeEntriesUnique(installDir);
            // The index advances only when nothing is removed, so consecutive matching entries are
            // not skipped.
            for(int i = 0; i < entries.size(); )
            {
                String entry = (String)entries.get(i);
                if(PathUtil.isSamePath(entry, line, Constants.IS_WINDOWS))
                {
                    entries.remove(i);
                }
                else
                {
                    i++;
                }
            }
            entries.add(line);
            // update the file
            File homeFile = getHomeFile(resolveSharedFile(installDir));
            StringBuffer buf = new StringBuffer(200);
            for(Iterator it = entries.iterator(); it.hasNext(); )
            {
                line = (String)it.next();
                buf.append(line).append(ProductType.NEW_LINE);
            }
            FileOutputStream fos = new FileOutputStream(homeFile.getAbsolutePath());
            PrintStream os = new PrintStream(fos);
            try
            {
                os.print(buf);
            }
            finally
            {
                os.close();
            }
        }
        catch(Exception e)
        {
            // A home.txt failure is only reported; the three ini lists below are written anyway.
            System.out.println("Cannot update \"home.txt\"");
        }
        writeBsList();
        writeLogoutBsetList();
        writeOfflineBsetList();
    }

    /**
     * Rewrites config/BsList.ini with one name=home line per backup set, in profile manager order.
     * A null list leaves the file untouched.
     */
    private void writeBsList()
    {
        ArrayList backupSets = this.profileManager.getBackupSets();
        File config = getConfigDir();
        File file = new File(config, "BsList.ini");
        try
        {
            if(backupSets == null)
            {
                return;
            }
            File parent = file.getParentFile();
            if(!parent.exists())
            {
                TextUtil.makeDirs(parent, true);
            }
            BufferedWriter writer = new BufferedWriter(new FileWriter(file));
            try
            {
                Iterator it = backupSets.iterator();
                while(it.hasNext())
                {
                    BackupSetProfile bsProf = (BackupSetProfile)it.next();
                    String name = bsProf.getName();
                    String home = bsProf.getHome();
                    // write the profile name
                    writer.write(name);
                    // write the separator
                    writer.write("=");
                    // write the profile home
                    writer.write(home);
                    // write the newline
                    writer.newLine();
                }
            }
            finally
            {
                writer.close();
            }
        }
        catch(Exception e)
        {
            System.out.println("Cannot update \"" + file.getAbsolutePath());
        }
    }

    /**
     * Rewrites config/LogoutBset.ini with one comma-separated name, name-and-id and home line for
     * each set that runs on logout. Sets without that flag are left out, so the file can end up
     * empty.
     */
    private void writeLogoutBsetList()
    {
        File file = getConfigDir();
        String configDir = file.getAbsolutePath();
        File logoffBset = new File(configDir, "LogoutBset.ini");
        try
        {
            if(!logoffBset.exists())
            { // if file not exists
                File logOutDir = logoffBset.getParentFile();
                if(!logOutDir.exists()) // if path not exists
                {
                    TextUtil.makeDirs(logOutDir, true); // create path
                }
                logoffBset.createNewFile(); // create file
            }
            ProfileManager.getLogoutPeriod();
            ArrayList bsetlist = this.profileManager.getBackupSets();
            BufferedWriter writeLogoutEntries = new BufferedWriter(new FileWriter(logoffBset));
            try
            {
                Iterator iter = bsetlist.iterator();
                while(iter.hasNext())
                {
                    BackupSetProfile bsProf = (BackupSetProfile)iter.next();
                    if(bsProf.isRunOnLogout())
                    {
                        String bsName = bsProf.getName();
                        String home = bsProf.getHome();
                        String bsNameAndID = bsProf.getNameAndId();
                        // write the profile name
                        writeLogoutEntries.write(bsName);
                        // write the separator
                        writeLogoutEntries.write(",");
                        // write the profile id
                        writeLogoutEntries.write(bsNameAndID);
                        // write the separator
                        writeLogoutEntries.write(",");
                        // write the profile home
                        writeLogoutEntries.write(home);
                        // write newline
                        writeLogoutEntries.newLine();
                    }
                }
            }
            finally
            {
                writeLogoutEntries.close();
            }
        }
        catch(Exception e)
        {
            System.out.println("Cannot update \"" + logoffBset.getAbsolutePath());
        }
    }

    /**
     * Same layout as the logout list, but only for offline-backup sets, with the notify period in
     * milliseconds placed before the home.
     */
    private void writeOfflineBsetList()
    {
        File file = getConfigDir();
        String configDir = file.getAbsolutePath();
        File offlineBset = new File(configDir, "OfflineBset.ini");
        try
        {
            if(!offlineBset.exists())
            { // if file not exists
                File offlineDir = offlineBset.getParentFile();
                if(!offlineDir.exists()) // if path not exists
                {
                    TextUtil.makeDirs(offlineDir, true); // create path
                }
                offlineBset.createNewFile(); // create file
            }
            ProfileManager.getOfflinePeriod();
            ArrayList bsetlist = this.profileManager.getBackupSets();
            BufferedWriter writeOfflineEntries = new BufferedWriter(new FileWriter(offlineBset));
            try
            {
                Iterator iter = bsetlist.iterator();
                while(iter.hasNext())
                {
                    BackupSetProfile bsProf = (BackupSetProfile)iter.next();
                    if(bsProf.isOfflineBackup())
                    {
                        String bsName = bsProf.getName();
                        String home = bsProf.getHome();
                        String bsNameAndID = bsProf.getNameAndId();
                        // days and hours converted to milliseconds
                        long offlineMillis = 3600000L * ((bsProf.getOfflineNotifyPeriod()).getDays() * 24 + (bsProf.getOfflineNotifyPeriod()).getHours());
                        // write the profile name
                        writeOfflineEntries.write(bsName);
                        // write the separator
                        writeOfflineEntries.write(",");
                        // write the profile id
                        writeOfflineEntries.write(bsNameAndID);
                        // write the separator
                        writeOfflineEntries.write(",");
                        // write the offline period in millis
                        writeOfflineEntries.write(Long.toString(offlineMillis));
                        // write the separator
                        writeOfflineEntries.write(",");
                        // write the profile home
                        writeOfflineEntries.write(home);
                        // write newline
                        writeOfflineEntries.newLine();
                    }
                }
            }
            finally
            {
                writeOfflineEntries.close();
            }
        }
        catch(Exception e)
        {
            System.out.println("Cannot update \"" + offlineBset.getAbsolutePath());
        }
    }

    /**
     * Built once per instance on the first call. Its temp folder sits under the install folder
     * (relocated to the shared folder when available), while its settings file comes from the
     * root's config folder.
     */
    public final BackupSetManager getBackupSetManager() throws BackupSetManagerException
    {
        if(bsetManager == null)
        {
            File sharedHome = resolveSharedFile(toFileOrNull(homePath));
            File tempDir = new File(sharedHome, FileNames.TEMP_FOLDER);
            LogManager logMgr = getLogManager();
            File configDir = getConfigDir();
            File settingsFile = new File(configDir, FileNames.SETTINGS_FILE);
            bsetManager = new BackupSetManager(tempDir, settingsFile, profileManager, logMgr, standalone);
        }
        return(bsetManager);
    }

    /**
     * Created once on first use, around the instance's log manager.
     */
    public final SessionManager getSessionManager()
    {
        if(sessionManager == null)
        {
            LogManager logMgr = getLogManager();
            sessionManager = new SessionManager(logMgr);
        }
        return(sessionManager);
    }

    /**
     * The lock makes concurrent first calls build a single token manager, which the schedule
     * manager then reuses.
     */
    public final TokenManager getTokenManager()
    {
        synchronized(lock)
        {
            if(tokenManager == null)
            {
                LogManager logMgr = getLogManager();
                tokenManager = new TokenManager(logMgr);
            }
            return(tokenManager);
        }
    }

    public final ScheduleManager getScheduleManager()
    {
        if(scheduleManager == null)
        {
            TokenManager tokenMgr = getTokenManager();
            scheduleManager = new ScheduleManager(tokenMgr, getLogManager());
        }
        return(scheduleManager);
    }

    /**
     * Builds a new survey wrapper on each call. The license type is TRIAL when the backup set
     * manager reports a trial, otherwise PAID.
     */
    public final SurveyJobWrapper getSurveyReport() throws BackupSetManagerException
    {
        BackupSetManager bsMgr = getBackupSetManager();
        LogManager logMgr = getLogManager();
        boolean trial = bsMgr.isTrial();
        String lictype = trial ? "TRIAL" : "PAID";
        SurveyJobWrapper srj = new SurveyJobWrapper(bsMgr.getAccountInfo(), lictype, logMgr, standalone);
        return(srj);
    }

    /**
     * Logs under the root dir itself rather than getLogDir. The default flag, the three level
     * options and the category options are read from the profile's log settings once, when the
     * manager is first created; they are not re-read here afterwards.
     */
    public final LogManager getLogManager()
    {
        if(logManager == null)
        {
            File logDir = getRootDir();
            boolean logInitDefaultEnabled = this.profileManager.getLogSettings().isDefaultEnabled();
            LogConfig logConfig = new LogConfig(logInitDefaultEnabled, getLogLevelConfigs(), getMenuCategories());
            logManager = new LogManager(logDir, logConfig);
        }
        return(logManager);
    }

    /**
     * Log levels with their settings from the profile's log settings.
     */
    public final ArrayList getLogLevelConfigs()
    {
        // Order is ERROR, WARN, INFO, and each flag is read at call time.
        ArrayList returnValue = new ArrayList();
        returnValue.add(new LogOption("ERROR", this.profileManager.getLogSettings().isErrorEnabled()));
        returnValue.add(new LogOption("WARN", this.profileManager.getLogSettings().isWarnEnabled()));
        returnValue.add(new LogOption("INFO", this.profileManager.getLogSettings().isInfoEnabled()));
        return(returnValue);
    }

    /**
     * Log categories with their settings from the profile's log settings.
     */
    public final ArrayList getMenuCategories()
    {
        ArrayList returnValue = new ArrayList();
        returnValue.add(new LogOption("Profile", this.profileManager.getLogSettings().isProfileEnabled()));
        returnValue.add(new LogOption("Buy", this.profileManager.getLogSettings().isBuyEnabled()));
        returnValue.add(new LogOption("Utilities", this.profileManager.getLogSettings().isUtilitiesEnabled()));
        returnValue.add(new LogOption("Backup", this.profileManager.getLogSettings().isBackupEnabled()));
        returnValue.add(new LogOption("License", this.profileManager.getLogSettings().isLicenseEnabled()));
        returnValue.add(new LogOption("Login Logout", this.profileManager.getLogSettings().isLoginLogoutEnabled()));
        returnValue.add(new LogOption("Restore", this.profileManager.getLogSettings().isRestoreEnabled()));
        returnValue.add(new LogOption("Software Update", this.profileManager.getLogSettings().isSoftwareUpdateEnabled()));
        returnValue.add(new LogOption("Services", this.profileManager.getLogSettings().isServicesEnabled()));
        returnValue.add(new LogOption("Report", this.profileManager.getLogSettings().isReportEnabled()));
        return(returnValue);
    }

    /**
     * Reads config.ini from the candidate folder first, so a null folder throws even in remote
     * builds. Remote builds accept any home. On Windows a home whose product code is not cbp is
     * accepted only when ALLOW_NON_CBP_HOME is set; on other platforms every home is accepted.
     */
    public static boolean isValidHome(String homeDir) throws IOException
    {
        File file = getConfigIniFile(toFileOrNull(homeDir));
        ProfileConfig config = new ProfileConfig(file);
        if(Constants.IS_REMOTE)
        {
            return(true);
        }
        if(Constants.IS_WINDOWS)
        {
            if((config == null) || (!"cbp".equals(config.getProductCode())))
            {
                return(Constants.ALLOW_NON_CBP_HOME);
            }
        }
        return(true);
    }

    public static LicenseNames getLicenseFileNames()
    {
        return(licenseFileNames);
    }

    /**
     * Overwrites Language.ini next to the settings file with the language and one newline.
     */
    public final void writeLanguage(String language)
    {
        File file = getSettingsFile();
        file = file.getParentFile();
        String configDir = file.getAbsolutePath();
        File languageFile = new File(configDir, "Language.ini");
        try
        {
            if(!languageFile.exists())
            { // if file not exists
                languageFile.createNewFile(); // create file
            }
            BufferedWriter writeLanguage = new BufferedWriter(new FileWriter(languageFile));
            try
            {
                writeLanguage.write(language);
                // write newline
                writeLanguage.newLine();
            }
            finally
            {
                writeLanguage.close();
            }
        }
        catch(Exception e)
        {
            System.out.println("Cannot update \"" + languageFile.getAbsolutePath());
        }
    }

    /**
     * Only the Mac util prepares folders; on other platforms this reports success without doing
     * anything.
     */
    public static boolean prepareFolder(String path)
    {
        if(javaFileUtil != null)
        {
            return(javaFileUtil.prepareFolder(path));
        }
        return(true);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T)thrown;
    }
}
