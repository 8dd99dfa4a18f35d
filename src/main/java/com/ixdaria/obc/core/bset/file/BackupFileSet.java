package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.bfs.BackupFileEntry;
import com.ixdaria.afc.cloud.CloudException;
import com.ixdaria.afc.event.BackupEventAdapter;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.DebugLog;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupSetProfile;

import java.io.File;
import java.io.IOException;

/**
 * The backed-up files of one set on one destination, answered from the set's backup index.
 * execute() makes the index ready: it fetches the destination's copy into the set's folder, opens it
 * and checks it.
 */
public abstract class BackupFileSet {
    ObcRes messages = ObcRes.INSTANCE;
    /** The data home the set belongs to. */
    ProjectInfo profile;
    BackupSetProfile backupSet;
    BackupSetEvent task;
    /** Where the index listener of the running backup set is registered, and the listener. */
    BackupSetEvent eventSource;
    BackupEventAdapter listener;
    File indexDir, rootDir;
    Object settings, stats;
    volatile boolean interrupted;

    /**
     * rootPath is the set's local folder; the data home comes from the set's profile. bsId, the
     * folder for temporary files, goes to the storages.
     */
    BackupFileSet(BackupSetProfile bsp, String bsId, BackupSetEvent task, String type, String rootPath)
            throws CloudException {
        this.backupSet = bsp;
        this.task = task;
        this.eventSource = task;
        this.rootDir = new File(rootPath);
        try {
            this.profile = new ProjectInfo(bsp.getHome(), bsp.getHome(), true);
        } catch (Exception e) {
            throw new CloudException(e.getMessage(), e);
        }
    }

    public static boolean isDebug() {
        return DebugLog.enabled;
    }

    public void execute() throws IOException, InterruptedException, IndexException {
        try {
            downloadIndexFiles();
        } catch (CloudException e) {
            throw new IOException(e.getMessage(), e);
        }
        openCloudDb();
        rebuild();
    }

    protected abstract void downloadIndexFiles() throws CloudException, InterruptedException;

    protected abstract void openCloudDb() throws IOException;

    protected abstract void rebuild() throws IndexException;

    public abstract BackupFileEntry getFile(String path);

    /** Commits the index and mirrors it, the profile and the logs to the destination. */
    public abstract void finish();

    public abstract void close(boolean commit);

    /** Stops the run: the remaining files are skipped and the set's logs are not synced. */
    public void interrupt() {
        interrupted = true;
    }

    void registerDirectory(String path) {
        throw new UnsupportedOperationException("not yet: Backup-server destination: UpdateFileTask and the remote file list");
    }

    void registerPath(String path) {
        throw new UnsupportedOperationException("not yet: Backup-server destination: UpdateFileTask and the remote file list");
    }
}
