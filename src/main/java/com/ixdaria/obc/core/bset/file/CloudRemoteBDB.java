/*
 * Keeps a backup file set's index in a cloud database that spans either one destination or every
 * member of a pooled destination. The constructor opens one CloudStorage per destination and
 * stores them, paired by position with their numeric ids, in a CloudDestinationMap.
 * downloadIndexFiles copies each storage's remote index folder into the local index directory and
 * sets indexDir. openCloudDb reads indexDir, so it must run after downloadIndexFiles; lookups then
 * query the database's "Current" entries. close(true) commits the database and, for each storage,
 * mirrors the index, uploads the profile and syncs the log, logging each failure instead of
 * throwing; every close ends by closing the storages.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.BackupFileSource;
import com.ixdaria.afc.bfs.FileListing;
import com.ixdaria.afc.bfs.BackupFileEntry;
import com.ixdaria.afc.bfs.cloud.CloudDestinationMap;
import com.ixdaria.afc.bfs.cloud.CloudFileException;
import com.ixdaria.afc.bfs.cloud.CloudIndexPaths;
import com.ixdaria.afc.bfs.cloud.CloudPaths;
import com.ixdaria.afc.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudSettings;
import com.ixdaria.afc.cloud.CloudStorage;
import com.ixdaria.afc.cloud.DestinationType;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.GeneralEvent;
import com.ixdaria.afc.event.LogEvent;
import com.ixdaria.afc.util.DateFormatter;
import com.ixdaria.afc.util.TextUtil;
import com.ixdaria.obc.core.profile.BackupSetProfile;
import com.ixdaria.obc.core.profile.ProfileFileListing;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.PooledDestination;
import com.alrero.lotus.CloudDatabase;
import com.alrero.lotus.Constants;
import com.alrero.lotus.ProfileAccessException;
import com.alrero.lotus.ProfileOptions;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public final class CloudRemoteBDB extends BackupFileSet implements BackupFileSource {
    /**
     * Set only in close's finally block, under the object lock, so close does its work at most
     * once and any later call returns at once.
     */
    private volatile boolean closed = false;

    private AbstractDestination destination;
    private CloudDestinationMap dest2Cloud;
    private CloudDatabase cloudDatabase;

    /**
     * For a pooled destination, one storage is opened per member; otherwise exactly one storage is
     * opened for destId. If opening a member's storage fails, the storages already opened are
     * closed and the CloudException is rethrown, so nothing is left open.
     */
    public CloudRemoteBDB(BackupSetProfile bsp, String destId, String bsId, BackupSetEvent task,
                          String type, String rootPath, CloudSettings cloudSettings) throws CloudException {
        super(bsp, bsId, task, type, rootPath);
        destination = bsp.getDestination(destId);
        ArrayList destIds = new ArrayList(16),
                clouds = new ArrayList(16);
        // Stays 0 for a destination that is not pooled.
        long poolId = 0L;
        if (destination instanceof PooledDestination) {
            PooledDestination pool = (PooledDestination) destination;
            poolId = pool.getPoolId();
            ArrayList destinations = pool.getDestinations();
            for (Iterator itr = destinations.iterator(); itr.hasNext();) {
                AbstractDestination dest = (AbstractDestination) itr.next();
                String did = dest.getId();

                CloudStorage cloud;
                try {
                    cloud = profile.getCloudManager(bsp, bsp.getDestinationConfig(did), dest,
                                                    cloudSettings, bsId);
                } catch (CloudException e) {
                    // No object will hold the earlier members' storages, so they are closed here.
                    for (Iterator i = clouds.iterator(); i.hasNext();) ((CloudStorage) i.next()).close();
                    throw e;
                }
                // Ids and storages are added to the two lists in the same order, so position i in
                // the map pairs a destination id with its storage.
                destIds.add(new Long(Long.parseLong(did)));
                clouds.add(cloud);
            }
        } else {
            CloudStorage cloud = profile.getCloudManager(bsp, bsp.getDestinationConfig(destId), destination,
                                                            cloudSettings, bsId);
            long id = Long.parseLong(destId);
            destIds.add(new Long(id));

            clouds.add(cloud);
        }
        this.dest2Cloud = new CloudDestinationMap(destIds, clouds, poolId);
    }

    /**
     * Any Throwable from the base execute closes the set without commit: the database is not
     * committed, nothing is uploaded and every storage is closed. The original throwable is then
     * rethrown unchanged.
     */
    public final void execute() throws IndexException, IOException, InterruptedException {
        try {
            super.execute();
            return;
        } catch(Throwable t) {
            close(false);
            throw t;
        }
    }

    public final AbstractDestination getDestination() { return destination; }

    /**
     * A pooled destination reports the Pooled enum name. Any other destination has a single entry
     * at position 0, whose type is looked up in the backup set by that id.
     */
    public final String getDestinationType() {
        String type;
        if (destination instanceof PooledDestination) {
            type = DestinationType.Pooled.name();
        } else {
            long id = dest2Cloud.getDestinationId(0);
            AbstractDestination dest = backupSet.getDestination(Long.toString(id));
            type = dest.getType();
        }
        return type;
    }


    /**
     * The map's size is not checked; the loop ends when getCloud throws IndexOutOfBoundsException.
     * Every storage downloads into the same local folder, so a pool of two members fills one
     * <root>/index directory from both remote index folders.
     */
    protected final void downloadIndexFiles() throws CloudException, InterruptedException {
        String bIndexFolder = getIndexPath();
        this.indexDir = new File(bIndexFolder);
        for (int i = 0;; i++) {
            CloudStorage cloud;
            try {
                cloud = dest2Cloud.getCloud(i);
            } catch (IndexOutOfBoundsException ioobe) {
                break;
            }
            String remoteName = getRemoteIndexName(cloud);
            cloud.download(remoteName, true, true, bIndexFolder, false, true);
        }
    }

    /**
     * Opens the database read-write over indexDir, which downloadIndexFiles assigns.
     */
    protected final void openCloudDb() throws CloudFileException {
        String cloudId = backupSet.getCloudId();
        String cloudKey = backupSet.getCloudKey();
        this.cloudDatabase = new CloudDatabase(cloudId, cloudKey, indexDir, "rw", task, dest2Cloud, null);
    }

    /**
     * Always throws, so no caller of this set may ask for the index as a stream.
     */
    protected final InputStream getIndexAsStream() {
        throw new RuntimeException("[RemoteBDB.cloud.getIndexAsStream] This should never been called");
    }

    /**
     * Checks the index, clears the shared CloudDatabase cache, then repairs. An IOException from
     * any step becomes an IndexException that names the database.
     */
    protected final void rebuild() throws IndexException{
        try {
            cloudDatabase.checkIndex();
            CloudDatabase.clearCache();
            cloudDatabase.repairIndex();
        } catch (IOException ioe) {
            String msg = "[RemoteBDB.cloud.rebuild] Failed to correct index file " +
                    cloudDatabase.toString();
            throw new IndexException(msg, ioe);
        }
    }

    /**
     * The listing works on the "Current" view of cloudDatabase; the iterator and the string are
     * passed through as given.
     */
    protected final FileListing newFileIterator(GeneralEvent e, Iterator i, String s) {
        String cloudId = backupSet.getCloudId();
        String cloudKey = backupSet.getCloudKey();
        return new ProfileFileListing(cloudKey, cloudId, "Current",
                false, e, cloudDatabase, i, s, profile, settings, stats, task);
    }


    public final Iterator listFiles(String s) {
        return cloudDatabase.listFiles("Current", s, null);
    }

    public final BackupFileEntry getFile(String s) {
        return cloudDatabase.getFile("Current", s);
    }


    public final BackupFile getFileAtTarget(BackupFile f) {
        String target = f.getTarget();
        return cloudDatabase.findByTarget(target);
    }


    /**
     * Tests whether the "Current" view holds any entry under the empty path. A CloudFileException
     * becomes a FileSetException whose message carries a method tag only in debug mode.
     */
    public final boolean isEmpty() throws FileSetException {
        try {
            return cloudDatabase.isEmpty("Current", "");
        } catch (CloudFileException cfe) {
            String ps = isDebug()? "[RemoteBDB.cloud.isEmpty] ": "";
            String msg = ps + messages.getMessage("REMOTEBDB_DETERMINE_CLOUD_FILE_FAILED",
                                                  cloudDatabase.toString());
            throw new FileSetException(msg, cfe);
        }
    }

    /**
     * The signature cannot declare IOException, so the wrapped IOException is rethrown through
     * sneakyThrow. Callers therefore receive a checked IOException that the compiler does not make
     * them catch.
     */
    protected final Iterator listAll(String s) {
        try {
            return cloudDatabase.listAll(s, null);
        } catch (CloudFileException cfe) {
            String ps = isDebug()? "[RemoteBDB.cloud.listAll] ": "";
            String msg = ps + messages.getMessage("REMOTEBDB_LIST_ALL_FILES_FAILED", s,
                                                  cloudDatabase.toString());
            IOException ioe = new IOException(msg);
            ioe.initCause(cfe);

            // sneakyThrow never returns; the throw keyword only satisfies the compiler's check
            // that this path ends.
            throw sneakyThrow(ioe);
        }
    }

    public final void finish() {
        close(true);
    }

    /**
     * Synchronized and guarded by closed, so of two concurrent or repeated calls only the first
     * does any work.
     */
    public final synchronized void close(boolean commit) {
        if (closed) return;
        try {
            // cloudDatabase is still null when openCloudDb never ran, for example after an earlier
            // failure in execute.
            if (cloudDatabase != null) cloudDatabase.close(commit);
            // Only a committing close uploads anything, and it runs the index, profile and log
            // steps in turn for each storage.
            if (commit) {
                String ps = BackupFileSet.isDebug()? "[RemoteBDB.cloud.uploadIndexFile] ": "";
                for (int i = 0;; i++) {
                    CloudStorage cloud;
                    try {
                        cloud = dest2Cloud.getCloud(i);
                    } catch (IndexOutOfBoundsException ioobe) {
                        break;
                    }
                    long id = dest2Cloud.getDestinationId(i);
                    String did = Long.toString(id);
                    AbstractDestination dest = backupSet.getDestination(did);
                    String dn = dest.getName();
                    String remoteName = getRemoteIndexName(cloud);
                    String indexFolderPath = getIndexPath();
                    try {
                        // Creates the remote index folder when it is missing, before the local
                        // index folder is uploaded into it.
                        if (!cloud.exists(remoteName)) cloud.createFolder(remoteName);

                        String startMsg = messages
                                .getMessage("START_MIRROR_INDEX_FILES_TO_DEST", dn,
                                            indexFolderPath, remoteName);
                        LogEvent le = new LogEvent();
                        le.message = "";
                        task.fireLogBackupEvent(le);
                        task.fireLogInfoEvent(startMsg);
                        cloud.upload(indexFolderPath, remoteName, true, true, false);

                    } catch (Throwable t) {
                        String msg = ps + messages
                                .getMessage("REMOTEBDB_UPLOAD_CACHED_INDEX_FILE_FAILED",
                                            indexFolderPath, remoteName, cloud
                                            .toString());
                        LogEvent le = new LogEvent();
                        le.message = "";
                        task.fireLogBackupEvent(le);
                        task.fireLogInfoEvent(msg);
                    }

                    // upload the profile
                    String profileFolder = CloudPaths.getProfileFolder();
                    // The name carries the current date as -yyyy-MM-dd, so all uploads made on the
                    // same day use the same remote name.
                    String fileName = Constants.getProfileName()
                            + DateFormatter.format(new Date(), "-yyyy-MM-dd") + ".xml";
                    String xmlName = cloud.getPath(profileFolder, fileName);
                    String xmlFolder = TextUtil.getParentPath(xmlName);
                    ProfileOptions profileOptions = null;
                    try {
                        try {
                            profileOptions = profile.getProfileManager().getOptions(false);
                        } catch (ProfileAccessException pae){
                            // A ProfileAccessException still carries the options, which are used
                            // in place of a normal read.
                            profileOptions = pae.getOptions();
                        }
                        // The profile is uploaded only when neither profile upload nor remote sync
                        // is disabled.
                        if (!profileOptions.isProfileUploadDisabled() && !profileOptions.isRemoteSyncDisabled()) {
                            String startMsg = messages
                                    .getMessage("START_SAVE_PROFILE_TO_DEST", dn, xmlName);
                            LogEvent le = new LogEvent();
                            le.message = "";
                            task.fireLogBackupEvent(le);
                            task.fireLogInfoEvent(startMsg);
                            if (!cloud.exists(xmlFolder)) {
                                cloud.createFolder(xmlFolder);
                            }
                            // The .cgz suffix is added after xmlFolder is derived, so the folder
                            // check uses the plain name.
                            xmlName = xmlName + ".cgz";
                            OutputStream xmlOutput = cloud.openOutputStream(xmlName, true, true,
                                                                             profileOptions.getOutputOption());
                            try {
                                profile.getProfileManager().write(xmlOutput);
                            } finally {
                                // The stream is closed even when writing the profile fails.
                                xmlOutput.close();
                            }
                        }
                    } catch (Throwable t) {
                        String msg = ps + messages
                                .getMessage("REMOTEBDB_SAVE_PROFILE_FAILED", xmlName, cloud.toString())
                                + t.getMessage();
                        LogEvent le = new LogEvent();
                        le.message = "";
                        task.fireLogBackupEvent(le);
                        task.fireLogInfoEvent(msg);
                    }

                    // backup the local log
                    File profileRootFolder = profile.getRootDir();
                    File logFolder = new File(profileRootFolder, backupSet.getCloudId());
                    String logFolderPath = logFolder.getPath();
                    String logName = cloud.getPath(null, CloudPaths.getLogFolder(backupSet.getCloudId()));
                    // The log sync is skipped when the set was interrupted or remote sync is
                    // disabled. profileOptions is still null when getOptions threw something other
                    // than ProfileAccessException, and in that case the sync goes ahead.
                    if (!interrupted && (profileOptions == null || !profileOptions.isRemoteSyncDisabled())) {
                        try {
                            String startMsg = messages
                                    .getMessage("START_SYNC_LOG_FILES_TO_DEST", dn, logFolderPath, logName);
                            LogEvent le = new LogEvent();
                            le.message = "";
                            task.fireLogBackupEvent(le);
                            task.fireLogInfoEvent(startMsg);
                            cloud.upload(logFolderPath, logName, true, true, true);
                        } catch (Throwable t) {
                            String msg = ps + messages
                                    .getMessage("REMOTEBDB_SYNC_LOG_FILES_FAILED", logFolderPath, logName, cloud.toString())
                                    + t.getMessage();
                            LogEvent le = new LogEvent();
                            le.message = "";
                            task.fireLogBackupEvent(le);
                            task.fireLogInfoEvent(msg);
                        }
                    } else {
                        String startMsg = messages
                                .getMessage("SKIP_SYNC_LOG_FILES_TO_DEST", dn, logFolderPath, logName);
                        LogEvent le = new LogEvent();
                        le.message = "";
                        task.fireLogBackupEvent(le);
                        task.fireLogInfoEvent(startMsg);
                    }
                }
            }
        } finally {
            // Runs even when the commit work throws: the listener is removed, the set is marked
            // closed and the storages are closed.
            eventSource.removeListener(listener);
            this.closed = true;
            for (int i = 0; dest2Cloud != null; i++) {
                CloudStorage cloud;
                try {
                    cloud = dest2Cloud.getCloud(i);
                } catch (IndexOutOfBoundsException ioobe) {
                    break;
                }
                cloud.close();
            }
        }
    }

    public final CloudDestinationMap getDest2Cloud() {
        return dest2Cloud;
    }


    public final String toString() {
        return new StringBuffer("Cloud{dest2Cloud=").append(dest2Cloud)
                                                         .append(", cldbsc=")
                                                         .append(cloudDatabase).append('}')
                                                         .toString();
    }


    public final CloudDatabase getCloudDatabase() {
        return cloudDatabase;
    }

    /**
     * Asks the storage to build its own path to the backup set's index folder, so each member of a
     * pool can resolve it differently.
     */
    public final String getRemoteIndexName(CloudStorage cloud) {
        return cloud.getPath(null, CloudIndexPaths.getIndexFolder(backupSet.getCloudId()));
    }

    /**
     * Resolves to the index folder under the set's root; a root of /data/bs1 gives
     * /data/bs1/index.
     */
    private String getIndexPath() {
        String bsRootDir = rootDir.getAbsolutePath();
        return new File(bsRootDir, "index").getAbsolutePath();
    }

    // throws a checked exception from a method that does not declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the throwable passes through unchanged.
        // Returning RuntimeException lets callers write throw sneakyThrow(x) to end a code path.
        throw (T) thrown;
    }
}
