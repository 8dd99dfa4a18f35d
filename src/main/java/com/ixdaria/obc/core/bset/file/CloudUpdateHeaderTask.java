/*
 * Updates only the stored header of a file in a cloud backup set. It fires the header and
 * upload-log events, then writes the directory flag and display name for the path into the Current
 * store under this job. After that it signals local progress and marks the file done. Failures are
 * logged as errors without marking a file result, and run does not check cancellation.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.cloud.CloudStorage;
import com.ixdaria.afc.event.LocalProcessEvent;
import com.ixdaria.afc.event.UploadProgressEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.alrero.lotus.BackupSetConfig;
import com.alrero.lotus.MessageUpdater;

public final class CloudUpdateHeaderTask extends BackupFileTask {
  public CloudUpdateHeaderTask(BackupSet2 backupSet2, BackupFileLocal backupFile,
      CloudStorage cloudStorageFile, MAPIExMessageBackupManager manager,
      BackupSetConfig backupSetConfig, MessageUpdater messageUpdater) {
    super(backupSet2, backupFile, cloudStorageFile, manager, backupSetConfig, messageUpdater);
  }

  public final void run() {
    final String FULLPATH = backupFile.getFullPath();
    final String USER_DISPLAY_NAME = backupFile.getDisplayName();
    // Header records use "T" for a directory and "F" for anything else.
    final String DIR = backupFile.isDir() ? "T" : "F";
    final String PROCESSING_UPDATE_PROPERTIES_MESSAGE =
        messages.getMessage("BS_GENERAL_MSG", messages.getMessage("UPDATE"), messages.getMessage("PROPERTIES"));
    final UploadProgressEvent LOG_UPLOAD_EVENT =
        new UploadProgressEvent("upd", "[" + PROCESSING_UPDATE_PROPERTIES_MESSAGE + "]", FULLPATH, "", 100);
    // Both events fire before the store update, so they appear even when the update fails.
    backupSetEvent.fireUpdateHeaderLocalEvent(backupFile);
    backupSetEvent.fireLogUploadEvent(LOG_UPLOAD_EVENT);
    try {
      fileStore.updateHeader("Current", FULLPATH, DIR, USER_DISPLAY_NAME, jobId, fileSet);
      final LocalProcessEvent LOCAL_PROCESS_EVENT = new LocalProcessEvent();
      backupSetEvent.fireSetLocalProcessEvent(LOCAL_PROCESS_EVENT);
      progressTracker.setFileDone(backupFile);
    } catch (Throwable UNKNOWN) {
      String error = ExceptionUtil.describe(UNKNOWN);
      final String ERROR_MESSAGE = "[UpdateHeaderTask.cloud.run] Unknown IOException. Error=" + error;
      backupSetEvent.fireLogErrorEvent(ERROR_MESSAGE);
    }
  }
}
