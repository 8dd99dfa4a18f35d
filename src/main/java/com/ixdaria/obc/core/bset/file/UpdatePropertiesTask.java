/*
 * Records a property update for a file (display name, directory flag, last-modified time and
 * sizes) by enqueuing a LocalUpdateTask built with the tracker's current counts. Before enqueuing,
 * it logs an info message and an upload log line. Message ids are fixed: 32 for the label and 33
 * for the error text. The file set comes from the backup set's property files, and quota
 * exceptions become quota-exceeded events without marking the file result.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.UploadEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.alrero.lotus.BackupSetConfig;
import com.alrero.lotus.LocalUpdateTask;

public final class UpdatePropertiesTask extends BackupFileTaskBase {
  public UpdatePropertiesTask(BackupSet2 backupSet2, BackupFileLocal backupFile,
      BackupSetConfig backupSetConfig,
      TaskListener taskListener, MAPIExMessageBackupManager manager)
      throws BackupFileException {
    super(
        backupSet2,
        backupFile,
        resolveAttributeFileSet(backupSet2, backupSet2.getPropertyFiles()),
        backupSetConfig,
        null, manager, null);
  }

  public final void run() {
    if (cancelled) {
      return;
    }
    final String FULLPATH = backupFile.getFullPath();
    try {
      final String USER_DISPLAY_NAME = backupFile.getDisplayName();
      // Parsing inside the try sends a non-numeric timestamp or size to the error handler under id
      // 33.
      final long LAST_MODIFIED = Long.parseLong(backupFile.getLastModified());
      final String DIR = backupFile.isDir() ? "T" : "F";
      final String FILE_EXT_TYPE = backupFile.getExtType();
      final long ACTUAL_FILESIZE = Long.parseLong(backupFile.getActualOrgFileSize());
      final String LABEL =
          messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", messages.getMessage(toMessageKey(32)));
      final String MESSAGE =
          messages.getMessage("BS_GENERAL_MSG", LABEL, getFileLabel(backupFile));
      final String PROCESSING_UPDATE_PROPERTIES_MESSAGE =
          messages.getMessage("BS_GENERAL_MSG", messages.getMessage("UPDATE"), messages.getMessage("PROPERTIES"));
      final UploadEvent LOG_UPLOAD_EVENT =
          new UploadEvent("upd", "[" + PROCESSING_UPDATE_PROPERTIES_MESSAGE + "]", FULLPATH, "");
      // Unlike the permission update, no permission string is passed, and the display name is set
      // separately before enqueuing.
      final LocalUpdateTask TASK = new LocalUpdateTask(
          jobId,
          DIR,
          FULLPATH,
          LAST_MODIFIED,
          FILE_EXT_TYPE,
          ACTUAL_FILESIZE,
          progressTracker.getProcessedCount(),
          progressTracker.getTotalCount(),
          progressTracker.getProcessedBytes(false),
          progressTracker.getTotalBytes());
      TASK.setDisplayName(USER_DISPLAY_NAME);
      backupSetEvent.fireLogInfoEvent(MESSAGE);
      backupSetEvent.fireLogUploadEvent(LOG_UPLOAD_EVENT);
      taskQueue.enqueue(TASK);
      // The file is marked done only after the task is enqueued and finished; a failure before
      // that marks it failed instead.
      finishTask();
      progressTracker.setFileDone(backupFile);

    } catch (SkipFileException SKIP) {

    } catch (ProcessQuotaException QUOTA) {
      backupSetEvent.fireQuotaExceededEvent(QUOTA.getMessage());
    } catch (QuotaCheckException QUOTA) {
      backupSetEvent.fireQuotaExceededEvent(QUOTA.getMessage());
    } catch (QuotaExceededException QUOTA) {
      backupSetEvent.fireQuotaExceededEvent(QUOTA.getMessage());
    } catch (Throwable UNKNOWN) {
      progressTracker.setFileResult(backupFile, false);
      String error = ExceptionUtil.describe(UNKNOWN);
      final String ERROR_MESSAGE = messages.getMessage(toMessageKey(33), FULLPATH, error);
      backupSetEvent.fireLogErrorEvent(ERROR_MESSAGE);
    }
  }
}
