package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.cloud.CloudQuotaExceededException;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.LocalProcessEvent;
import com.ixdaria.afc.event.UploadEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSetProfile;
import com.alrero.lotus.BackupSetConfig;
import com.alrero.lotus.CloudDatabase;
import com.alrero.lotus.MessageUpdater;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A task that backs up one entry of a running backup set; it takes the run's job id, progress,
 * events and index-update queue from the set.
 */
abstract class BackupFileTaskBase implements Runnable {
    ObcRes messages = ObcRes.INSTANCE;
    volatile boolean cancelled;
    final BackupFileLocal backupFile;
    /** The file set the entry is written to. */
    final BackupFileSet fileSet;
    final String jobId;
    final BackupSet2.Progress progressTracker;
    final BackupSetEvent backupSetEvent;
    final TaskQueue taskQueue;
    final BackupSetProfile backupSetProfile;
    /** Mail folder names of a mail set; file sets have none. */
    final Object nodeMap = null;

    BackupFileTaskBase(BackupSet2 backupSet2, BackupFileLocal backupFile, BackupFileSet fileSet,
                       BackupSetConfig backupSetConfig, TaskListener taskListener,
                       MAPIExMessageBackupManager manager, MessageUpdater messageUpdater) throws BackupFileException {
        this.backupFile = backupFile;
        this.fileSet = fileSet;
        this.jobId = backupSet2.jobId;
        this.progressTracker = backupSet2.progress;
        this.backupSetEvent = backupSet2.event;
        this.taskQueue = backupSet2.taskQueue;
        this.backupSetProfile = backupSet2.profile;
    }

    /** The file set that receives the updated files: the set's own. */
    static BackupFileSet resolveFileSet(BackupSet2 backupSet2, Object files) {
        return backupSet2.fileSet;
    }

    /** The file set whose index holds the entries of an attribute change: the set's own. */
    static BackupFileSet resolveAttributeFileSet(BackupSet2 backupSet2, Object files) {
        return backupSet2.fileSet;
    }

    String toMessageKey(int id) {
        return "TASK_MSG_" + id;
    }

    String getFileLabel(BackupFileLocal f) {
        return f.getFullPath();
    }

    /** Reports that this task's local work is done, so the set applies the queued index updates. */
    void finishTask() {
        backupSetEvent.fireSetLocalProcessEvent(new LocalProcessEvent());
    }

    String getDestinationPath() {
        return backupFile.getFullPath();
    }

    /**
     * Writes the file's checksum (MD5) into a temporary checksum file unless it has one;
     * FileNotFoundException when the file is gone.
     */
    void prepareTask() throws IOException {
        if (backupFile.isDir() || backupFile.getChecksumFile() != null) return;
        String md5 = CloudDatabase.checksum(backupFile.getFile());
        File dir = new File(backupSetProfile.getTempLocation());
        dir.mkdirs();
        File chk = File.createTempFile("chk", ".md5", dir);
        FileOutputStream out = new FileOutputStream(chk);
        try {
            out.write(md5.getBytes("UTF-8"));
        } finally {
            out.close();
        }
        backupFile.setMd5(md5);
        backupFile.setChecksumFile(chk);
    }

    void reportError(String msg) {
        backupSetEvent.fireLogErrorEvent(msg);
    }

    /** Sends the entry's checksum file: as the current version's, or as its delta's (type "DeltaChk"). */
    void updateChecksum(String path, String fullPath, long len, long lastModified, String type, UploadEvent e,
                        String destPath, String op, String displayName, String ranges) throws IOException {
        backupSetEvent.fireLogUploadEvent(e);
        send("DeltaChk".equals(type) ? jobId : "Current", fullPath, ".chk", path, new String[0]);
    }

    /** Sends a delta of the entry into this job; it stays based on the full backup of fullBackupJob. */
    void updateDelta(String path, String fullPath, long len, long lastMod, String type, String mailId,
                     String mailFrom, String mailTo, String mailRecv, String mailSent, String mailSubject,
                     String fullBackupJob, String permission, String extType, long actualSize, byte fsoType,
                     String srcPath, String srcPathCan, byte srcType, String destPath, String displayName,
                     String ranges) throws IOException {
        send(jobId, fullPath, "", path, new String[] {"T", displayName, "R", Long.toString(lastMod), "S",
            Long.toString(len), "FSIZE", Long.toString(actualSize), "BJOB", jobId, "ETYPE", type, "FULLINBJOB",
            fullBackupJob});
    }

    /** Sends the entry's content as its current version at the level "T" (folder), "F" or "L" (link). */
    void updateFile(String fileName, String fullPath, String msgKey, boolean hasChecksum, File checksum, String level,
                    long size, long lastMod, String mailId, String mailFrom, String mailTo, String mailRecv,
                    String mailSent, String mailSubject, String extra, String permission, String extType,
                    long actualSize, byte fsoType, String srcPath, String srcPathCan, byte srcType, UploadEvent e,
                    String destPath, String op, boolean isEFS, String displayName, String ranges) throws IOException {
        backupSetEvent.fireLogUploadEvent(e);
        send("Current", fullPath, "", fileName, new String[] {"T", displayName, "Y", level, "R", Long.toString(lastMod),
            "S", Long.toString(size), "FSIZE", Long.toString(size), "BJOB", jobId});
        backupSetEvent.fireLogServerInfoEvent(messages.getMessage("BS_GENERAL_MSG", messages.getMessage(msgKey), destPath));
    }

    /** Stores a local file on the set's backup server; a full server ends the run. */
    private void send(String tree, String fullPath, String suffix, String local, String[] attrs) throws IOException {
        try {
            fileSet.server.store(backupSetProfile.getCloudId(), tree, fullPath, suffix, new File(local), attrs);
        } catch (CloudQuotaExceededException q) {
            backupSetEvent.fireInterruptedByQuotaEvent(messages.getMessage("CLOUD_STORAGE_QUOTA_EXCEEDED"));
            throw new QuotaExceededException("<Reply><QUOTA_EXCEEDED/></Reply>");
        }
    }
}
