package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudStorage;
import com.ixdaria.afc.event.UploadProgressEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.alrero.lotus.BackupSetConfig;
import com.alrero.lotus.CloudDatabase;
import com.alrero.lotus.MessageUpdater;

import java.io.File;
import java.io.IOException;

/**
 * A task that sends content to the destination's storages and records it in the set's index (the
 * file store).
 */
abstract class BackupFileTask extends BackupFileTaskBase {
    final boolean cacheEnabled;
    final Object fileCache;
    final CloudDatabase fileStore;
    private boolean overwrite;

    BackupFileTask(BackupSet2 backupSet2, BackupFileLocal backupFile, CloudStorage cloudStorage,
                   MAPIExMessageBackupManager manager, BackupSetConfig backupSetConfig, MessageUpdater messageUpdater) {
        super(backupSet2, backupFile, backupSet2.fileSet, backupSetConfig, null, manager, messageUpdater);
        this.cacheEnabled = backupSetProfile.isFileCacheEnabled();
        this.fileCache = backupSet2.fileCache;
        this.fileStore = backupSet2.db;
    }

    /** Lets uploads replace content already on the storage. */
    void enableOverwrite() {
        overwrite = true;
    }

    /** Sends the file's content as its current version and records it as the current entry. */
    void uploadBackupFile(File checksum, UploadProgressEvent e, boolean isEFS) throws IOException, CloudException {
        backupSetEvent.fireLogUploadEvent(e);
        fileStore.upload(backupFile.getFile(), "Current", backupFile.getFullPath(), overwrite);
        BackupFile entry = (BackupFile) backupFile.clone();
        entry.setBackupJob(jobId);
        fileStore.putFile("Current", entry);
    }

    /** Sends the entry's checksum file: type "C" next to its current content, "CD" next to its delta in the job. */
    void uploadFile(String fullPath, File f, String type, UploadProgressEvent e, String op, String jobId)
            throws CloudException {
        backupSetEvent.fireLogUploadEvent(e);
        fileStore.upload(f, "CD".equals(type) ? jobId : "Current", fullPath + ".chk", true);
    }

    /** Sends a delta of the entry into this job's folder and records the entry as a delta of the job. */
    void uploadDelta(File delta, String basePath, File checksum) throws IOException, CloudException {
        fileStore.upload(delta, jobId, backupFile.getFullPath(), true);
        BackupFile entry = (BackupFile) backupFile.clone();
        entry.setBackupJob(jobId);
        fileStore.putFile("Current", entry);
    }
}
