/*
 * Uploads an updated file of a backup set to cloud storage and records its version history in the
 * file store. run first stores history, unless the transfer is an incremental delta or a subclass
 * reports the path as skipped. It then either uploads a delta plus its checksum, or uploads the
 * whole file and, if present, its checksum, firing a local update event after each step. The
 * checksum file is deleted whatever the outcome of the uploads, and failures become quota events,
 * a removed-file notice or a reported error. isPathSkipped and onPathSkipped are hooks for
 * subclasses.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.cloud.CloudStorage;
import com.ixdaria.afc.bfs.cloud.CloudTaskListener;
import com.ixdaria.afc.bfs.cloud.FileHistoryOptions;
import com.ixdaria.afc.bfs.cloud.TransferType;
import com.ixdaria.afc.bfs.cloud.VersionOrder;
import com.ixdaria.afc.cloud.CloudQuotaExceededException;
import com.ixdaria.afc.event.LogEvent;
import com.ixdaria.afc.event.UploadProgressEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.util.JavaFileUtil;
import com.ixdaria.afc.util.TextUtil;
import com.ixdaria.obc.core.DebugLog;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.alrero.lotus.BackupSetConfig;
import com.alrero.lotus.Constants;
import com.alrero.lotus.MessageUpdater;

import java.io.File;
import java.io.FileNotFoundException;

public class CloudUpdateFileTask extends BackupFileTask implements CloudTaskListener {
  /**
   * Base path handed to uploadDelta together with the local delta file and its checksum file.
   */
  private String basePath;

  public CloudUpdateFileTask(BackupSet2 backupSet2, BackupFileLocal backupFile, String basePath,
      CloudStorage cloudStorageFile, MAPIExMessageBackupManager manager, BackupSetConfig backupSetConfig,
      MessageUpdater messageUpdater) {
    super(backupSet2, backupFile, cloudStorageFile, manager, backupSetConfig, messageUpdater);
    this.basePath = basePath;
  }

  public void run() {
    // A cancelled task does nothing: no history, no upload and no events.
    if (cancelled) {
      return;
    }

    final String FULLPATH = backupFile.getFullPath();
    String LABEL = messages.getMessage("UPDATE");
    String DESTINATION_PATH = getDestinationPath();

    try {
      // prepareTask runs inside the try, so its exceptions reach the same handlers as the uploads.
      prepareTask();

      final String PATH = backupFile.getFile().getAbsolutePath();
      final String TYPE = backupFile.getType();
      final File CHECKSUM_FILE = backupFile.getChecksumFile();

      final TransferType TRANSFERTYPE = TransferType.fromType(TYPE);

      final boolean IS_DELTA_INC_FILE_TYPE = TransferType.DELTA_INC == TRANSFERTYPE;

      final String FULL_BACKUP_JOB = backupFile.getFullBackupJob();

      // History is stored at most once per path. DELTA_INC transfers skip it, and so do paths a
      // subclass already recorded. onPathSkipped then marks the path so that the check returns
      // true next time.
      if (!IS_DELTA_INC_FILE_TYPE && !isPathSkipped(FULLPATH)) {

        String fullBackupJob = "";
        if (backupFile.isDeltaFile()) {
          // A delta file names its full backup job; when none is recorded (empty string), the
          // current jobId is used instead, so a delta with no full job under job J is stored
          // against J. Non-delta files pass an empty string.
          fullBackupJob = "".equals(FULL_BACKUP_JOB) ? jobId : FULL_BACKUP_JOB;
        }

        fileStore.storeHistory(backupFile, this.fileSet, jobId, fullBackupJob);

        onPathSkipped(FULLPATH);

        // For differential deltas, the current and the first version of the path each get a
        // history entry under this job. The far-future exist-after marker is set on a clone, and
        // the unmodified object is passed alongside it. A null lookup skips that entry.
        if (TransferType.DELTA_DIFF == TRANSFERTYPE) {
          // store history for the current version
          BackupFile currentFile = fileStore.getFile("Current", FULLPATH);
          if (currentFile != null) {
            BackupFile tmpFile = (BackupFile) currentFile.clone();
            tmpFile.setExistAfter("9999-01-01-00-00-00");
            fileStore.storeFileHistory(jobId, FULLPATH, currentFile, jobId,
                new FileHistoryOptions(), tmpFile);
          }
          // store history for the first version
          BackupFile firstFile =
              fileStore.getFileVersion("Current", FULLPATH, VersionOrder.FIRST, null);
          if (firstFile != null) {
            BackupFile tmpFile = (BackupFile) firstFile.clone();
            tmpFile.setExistAfter("9999-01-01-00-00-00");
            fileStore.storeFileHistory(jobId, FULLPATH, firstFile, jobId,
                new FileHistoryOptions(), tmpFile);
          }
        }
      }

      try {
        JavaFileUtil FILE_UTIL;
        // count the resource size into the file size of file backup sets
        if (Constants.COUNT_RESOURCE_SIZE
            && "FILE".equals(backupSetProfile.getType())
            && (FILE_UTIL = ProjectInfo.getJavaFileUtil()) != null) {

          final long DATA_SOURCE_SIZE =
              FILE_UTIL.getDataSize(FULLPATH);
          final long RESOURCE_SOURCE_SIZE =
              FILE_UTIL.getResourceSize(FULLPATH);
          final long TOTAL_FILE_SIZE = DATA_SOURCE_SIZE + RESOURCE_SOURCE_SIZE;
          backupFile.setActualOrgFileSize(Long.toString(DATA_SOURCE_SIZE));
          backupFile.setFileSize(TOTAL_FILE_SIZE);
        }

        // The delta is uploaded first and its checksum second, under type "CD". The record then
        // takes the checksum's length and type, and both the local delta file and the checksum
        // file are deleted. This branch reads the checksum file's length, so it relies on that
        // file being present.
        if (backupFile.isDeltaFile()) {

          uploadDelta(new File(PATH), basePath, CHECKSUM_FILE);
          backupSetEvent.fireUpdateLocalEvent(backupFile);
          final String CHECKSUM_DESTINATION_PATH = backupFile.getFullPath();
          final String CHECKSUM_TYPE_UPLOAD = messages.getMessage("CHECKSUM");

          final UploadProgressEvent EVENT =
              new UploadProgressEvent("upd", "[" + CHECKSUM_TYPE_UPLOAD + "]", DESTINATION_PATH, "", 0);

          uploadFile(CHECKSUM_DESTINATION_PATH, CHECKSUM_FILE, "CD", EVENT, "upd", jobId);
          backupFile.setActualOrgFileSize(Long.toString(CHECKSUM_FILE.length()));
          backupFile.setType("CD");
          backupSetEvent.fireUpdateLocalEvent(backupFile);
          TextUtil.deleteFile(new File(PATH));
          TextUtil.deleteFile(CHECKSUM_FILE);
        } else {
          // The label names the object kind: directory, mail for MAPI sets, otherwise file.
          if (backupFile.isDir()) {
            LABEL = messages.getMessage("BS_GENERAL_MSG", LABEL, messages.getMessage("DIRECTORY"));
          } else if ("Microsoft Exchange Mail (MAPI)".equals(backupSetProfile.getType())) {
            DebugLog.log("BackupToLocal", "seedBackupMAPIMail");
            if (!backupFile.isDir()) {
              LABEL = messages.getMessage("BS_GENERAL_MSG", LABEL, messages.getMessage("MAIL"));
            }
          } else {
            LABEL = messages.getMessage("BS_GENERAL_MSG", LABEL, messages.getMessage("FILE"));
          }
          if (DebugLog.enabled) {
            DebugLog.logVerbose(
                "BackupToLocal",
                "doNewFiles backupFile",
                backupFile.getFile().getAbsolutePath());
          }

          // The EFS flag normally comes from the object type, but for VMware sets it follows
          // whether the file is local.
          boolean isEFSFile = BackupFileLocal.isEFSFile(backupFile.getFileSystemObjectType());
          if ("VMware Virtualization".equals(backupSetProfile.getType())) {
            isEFSFile = backupFile.isLocalFile();
          }

          final UploadProgressEvent EVENT =
              new UploadProgressEvent("upd", "[" + LABEL + "]", DESTINATION_PATH, "", 0);
          uploadBackupFile(CHECKSUM_FILE, EVENT, isEFSFile);
          backupSetEvent.fireUpdateLocalEvent(backupFile);

          // A full upload is followed by its checksum under type "C", and the record is updated to
          // that type and the checksum's length.
          if (CHECKSUM_FILE != null) {
            final String CHECKSUM_TYPE_UPLOAD = messages.getMessage("CHECKSUM");
            final UploadProgressEvent CHECKSUM_EVENT =
                new UploadProgressEvent("upd", "[" + CHECKSUM_TYPE_UPLOAD + "]", DESTINATION_PATH, "", 0);

            uploadFile(FULLPATH, CHECKSUM_FILE, "C", CHECKSUM_EVENT, "upd", jobId);
            backupFile.setActualOrgFileSize(Long.toString(CHECKSUM_FILE.length()));
            backupFile.setType("C");
            TextUtil.deleteFile(CHECKSUM_FILE);
            backupSetEvent.fireUpdateLocalEvent(backupFile);
          }
        }
      } finally {
        // Runs on success and on failure, so no checksum file is left behind by this block.
        if (CHECKSUM_FILE != null) {
          TextUtil.deleteFile(CHECKSUM_FILE);
        }
      }
    } catch (CloudQuotaExceededException quotaException) {
      // Quota exhaustion fires an interruption and a quota-exceeded reply; the file result is not
      // marked failed.
      final String MESSAGE = messages.getMessage("CLOUD_STORAGE_QUOTA_EXCEEDED");
      backupSetEvent.fireInterruptedByQuotaEvent(MESSAGE);
      backupSetEvent.fireQuotaExceededEvent("<Reply><QUOTA_EXCEEDED/></Reply>");
    } catch (FileNotFoundException FNF) {
      // A file that vanished after the backup started is marked failed and logged at info level to
      // the local, general and server logs, after an empty backup log event; it is not reported as
      // an error.
      progressTracker.setFileResult(backupFile, false);
      final String MESSAGE =
          messages.getMessage("BS_FILE_REMOVED_AFTER_BACKUP_STARTED", DESTINATION_PATH);
      final LogEvent EVENT = new LogEvent();
      EVENT.message = "";
      backupSetEvent.fireLogBackupEvent(EVENT);
      backupSetEvent.fireLogLocalInfoEvent(MESSAGE);
      backupSetEvent.fireLogInfoEvent(MESSAGE);
      backupSetEvent.fireLogServerInfoEvent(MESSAGE);
      return;
    } catch (SkipFileException SKIP) {
    } catch (Throwable UNKNOWN) {
      // Any other failure marks the file failed and reports an error. MAPI sets use a
      // mail-specific message.
      progressTracker.setFileResult(backupFile, false);
      String error = ExceptionUtil.describe(UNKNOWN);
      String errorMessage =
          messages.getMessage(
              "BS_EXTRA_LOCAL_PROCESS_UPDATED_FILE_ERROR",
        DESTINATION_PATH,
              error);
      if ("Microsoft Exchange Mail (MAPI)".equals(backupSetProfile.getType())) {
        errorMessage =
            messages.getMessage(
                "BS_PROCESS_UPDATE_MAIL_ERROR", DESTINATION_PATH, error);
      }

      reportError(errorMessage);
    }
  }

  //---------------------------------------------------------------------------
  // To override
  protected boolean isPathSkipped(String path)
  {
    // By default no path is skipped, so history is stored on every non-DELTA_INC update.
    return false;
  }

  // To override
  protected void onPathSkipped(String path)
  {
  }
}
