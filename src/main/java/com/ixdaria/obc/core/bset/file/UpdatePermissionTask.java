/*
 * Records a permission, resource or mail-property update for a file by enqueuing a
 * LocalUpdateTask; no data is transferred. The constructor picks the message id and label key by
 * set type. run builds log messages from them, logs them, enqueues the task with the tracker's
 * current counts, finishes the task and marks the file done. Errors go to quota events or to an
 * error log under textId + 1.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.UploadEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.alrero.lotus.BackupSetConfig;
import com.alrero.lotus.Constants;
import com.alrero.lotus.LocalUpdateTask;

public final class UpdatePermissionTask extends BackupFileTaskBase {
  /**
   * The base message id is 14 for permissions, 16 for resources and 30 for mail properties; textId
   * + 1 is the matching error id.
   */
  private int textId;
  /**
   * Names what is being updated in the upload log label.
   */
  private String messageKey;

  public UpdatePermissionTask(BackupSet2 backupSet2, BackupFileLocal backupFile,
      BackupSetConfig backupSetConfig,
      TaskListener taskListener, MAPIExMessageBackupManager manager)
      throws BackupFileException {
    // The file set comes from the permission files, read through a static accessor.
    super(backupSet2, backupFile, resolveAttributeFileSet(backupSet2, BackupSet2.getPermissionFiles()),
        backupSetConfig, null, manager, null);
    textId = 14;
    messageKey = "PERMISSION";
    // mail sets report mail properties, resource-enabled builds report resources
    if ("Microsoft Exchange Mail (MAPI)".equals(backupSetProfile.getType())) {
      textId = 30;
      messageKey = "MAIL_PROPERTY";
    } else if (Constants.SHOW_RESOURCE) {
      textId = 16;
      messageKey = "RESOURCE";
    }
  }

  public final void run() {
    if (cancelled) {
      return;
    }
    final String FULLPATH = backupFile.getFullPath();
    try {
      final String PERMISSION = backupFile.getFilePermission();
      // Parsing happens inside the try, so bad values end in the error handler under
      // textId + 1.
      final long LAST_MODIFIED = Long.parseLong(backupFile.getLastModified());
      final String DIR = backupFile.isDir() ? "T" : "F";
      final String FILE_EXT_TYPE = backupFile.getExtType();
      final long ACTUAL_FILESIZE = Long.parseLong(backupFile.getActualOrgFileSize());
      final String FILE_PATH = getFileLabel(backupFile);
      final String LABEL =
          messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", messages.getMessage(toMessageKey(textId)));
      final String MESSAGE = messages.getMessage("BS_GENERAL_MSG", LABEL, FILE_PATH);
      final String PROCESSING_UPDATE_MESSAGE =
          messages.getMessage("BS_GENERAL_MSG", messages.getMessage("UPDATE"), messages.getMessage(messageKey));
      final UploadEvent LOG_UPLOAD_EVENT =
          new UploadEvent("upd", "[" + PROCESSING_UPDATE_MESSAGE + "]", FILE_PATH, "");
      // The task snapshots the progress counts now, before this file is marked done.
      final LocalUpdateTask TASK =
          new LocalUpdateTask(
              jobId,
              PERMISSION,
              DIR,
              FULLPATH,
              LAST_MODIFIED,
              FILE_EXT_TYPE,
              ACTUAL_FILESIZE,
              progressTracker.getProcessedCount(),
              progressTracker.getTotalCount(),
              progressTracker.getProcessedBytes(false),
              progressTracker.getTotalBytes());
      backupSetEvent.fireLogInfoEvent(MESSAGE);
      backupSetEvent.fireLogUploadEvent(LOG_UPLOAD_EVENT);
      // Enqueuing comes before finishTask and setFileDone, so if enqueue throws, the file is
      // marked failed instead of done.
      taskQueue.enqueue(TASK);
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
      final String ERROR_MESSAGE = messages.getMessage(toMessageKey(textId + 1), FULLPATH, error);
      backupSetEvent.fireLogErrorEvent(ERROR_MESSAGE);
    }
  }
}
