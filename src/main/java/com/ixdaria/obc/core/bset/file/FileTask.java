/*
 * Backs up one new file per task: after preparation it uploads the file, fires the local update
 * event, uploads the checksum file with type "C" and then marks the file done. A quota failure
 * raises both quota events, a file gone since the run began is logged as info, and any other
 * failure is reported as an error. In every case the checksum file, if there is one, is deleted at
 * the end.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.cloud.CloudQuotaExceededException;
import com.ixdaria.afc.cloud.CloudStorage;
import com.ixdaria.afc.event.UploadProgressEvent;
import com.ixdaria.afc.util.TextUtil;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.alrero.lotus.BackupSetConfig;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Backs up a file the index does not hold yet: its content and checksum go to the storages and its
 * entry into the index.
 */
public class FileTask extends BackupFileTask {
    public FileTask(BackupSet2 backupSet2, BackupFileLocal backupFile, CloudStorage cloudStorage,
                    BackupSetConfig backupSetConfig, BackupFileSet fileSet, TaskQueue queue) {
        super(backupSet2, backupFile, cloudStorage, null, backupSetConfig, null);
        // a new entry replaces whatever an earlier, lost index left on the storage
        enableOverwrite();
    }

    public void run() {
        // A cancelled task returns before preparing, so it reports no result for its file and
        // deletes nothing.
        if (cancelled) return;
        final String FULLPATH = backupFile.getFullPath();
        try {
            prepareTask();
            // The checksum file is read after prepareTask, so it must be in place by then for the
            // upload below to use it.
            File checksum = backupFile.getChecksumFile();
            String label = messages.getMessage("BS_GENERAL_MSG", messages.getMessage("NEW"), messages.getMessage("FILE"));
            uploadBackupFile(checksum, new UploadProgressEvent("add", "[" + label + "]", FULLPATH, "", 0), false);
            backupSetEvent.fireUpdateLocalEvent(backupFile);
            // The checksum goes up only after the file itself and the local update event, so a
            // failed file upload never sends its checksum.
            uploadFile(FULLPATH, checksum, "C", new UploadProgressEvent("add", "[" + messages.getMessage("CHECKSUM") + "]",
                                                                       FULLPATH, "", 0), "add", jobId);
            progressTracker.setFileDone(backupFile);
        } catch (CloudQuotaExceededException quota) {
            // Unlike the two cases below, a quota failure leaves the file's result unset and sends
            // both the interrupt message and the quota reply.
            backupSetEvent.fireInterruptedByQuotaEvent(messages.getMessage("CLOUD_STORAGE_QUOTA_EXCEEDED"));
            backupSetEvent.fireQuotaExceededEvent("<Reply><QUOTA_EXCEEDED/></Reply>");
        } catch (FileNotFoundException fnf) {
            progressTracker.setFileResult(backupFile, false);
            backupSetEvent.fireLogInfoEvent(messages.getMessage("BS_FILE_REMOVED_AFTER_BACKUP_STARTED", FULLPATH));
        } catch (Throwable t) {
            progressTracker.setFileResult(backupFile, false);
            reportError(messages.getMessage("BS_EXTRA_LOCAL_PROCESS_NEW_FILE_ERROR", FULLPATH, ExceptionUtil.describe(t)));
        } finally {
            // This runs on every way out of the try, quota failure included, so the checksum file
            // is deleted however the upload ended.
            if (backupFile.getChecksumFile() != null) TextUtil.deleteFile(backupFile.getChecksumFile());
        }
    }
}
