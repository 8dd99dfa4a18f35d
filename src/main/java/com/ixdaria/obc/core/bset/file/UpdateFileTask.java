/*
 * Processes an updated file of a backup set through the base class's update helpers. run gathers
 * the file's attributes and chooses a log label, a base message id and a backup level by object
 * kind. It then either updates a delta and its checksum, deleting the local delta file, or updates
 * the full file followed by its checksum when one exists. Errors become info logs for removed
 * files, quota events, or an error message under textId + 1, and the checksum file is deleted in
 * every case.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.UploadEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MAPINodes;
import com.ixdaria.afc.util.TextUtil;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.alrero.lotus.BackupSetConfig;
import com.alrero.lotus.MessageUpdater;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateFileTask extends BackupFileTaskBase {
  public UpdateFileTask(BackupSet2 backupSet2, BackupFileLocal backupFile, BackupSetConfig backupSetConfig,
      String jobId, TaskListener taskListener, MAPIExMessageBackupManager manager, MessageUpdater messageUpdater)
      throws BackupFileException {
    // The file set is resolved from the backup set's updated-file list, which can throw
    // BackupFileException.
    super(backupSet2, backupFile, resolveFileSet(backupSet2, backupSet2.getUpdatedFiles()), backupSetConfig,
        null, manager, messageUpdater);
  }

  public final void run() {
    if (cancelled) {
      return;
    }

    String BACKUP_LEVEL;
    // Object type 0 gives backup level "T" and any other type gives "F"; links override this with
    // "L" below.
    if (0 == backupFile.getFileSystemObjectType()) {
      BACKUP_LEVEL = "T";
    } else {
      BACKUP_LEVEL = "F";
    }
    final String FULLPATH = backupFile.getFullPath();
    final String PERMISSION = backupFile.getFilePermission();
    final String FILENAME = backupFile.getFilePath();
    final String MAIL_ID = backupFile.getExMailId();
    final String MAIL_FROM = backupFile.getExMailFrom();
    final String MAIL_TO = backupFile.getExMailTo();
    final String MAIL_RECEIVED_DATE = backupFile.getExMailRecievedDate();
    final String MAIL_SENT_DATE = backupFile.getExMailSentDate();
    final String MAIL_SUBJECT = backupFile.getExMailSubject();
    final String FILE_EXT_TYPE = backupFile.getExtType();
    final long FILESIZE = backupFile.getFileSize();
    // This is parsed outside the try, so a non-numeric actual size throws out of run instead of
    // reaching the error handlers.
    final long ACTUAL_FILESIZE = Long.parseLong(backupFile.getActualOrgFileSize());
    final File CHECKSUM_FILE = backupFile.getChecksumFile();
    final byte FILE_TYPE = backupFile.getFileSystemObjectType();
    final String SOURCE_PATH = backupFile.getFileSystemObjectTargetPath();
    final String SOURCE_PATH_CAN = backupFile.getFileSystemObjectTargetCanonicalPath();
    final byte SOURCE_FILE_TYPE = backupFile.getFileSystemObjectTargetType();
    final String RANGES = backupFile.getRanges();

    // The base message id is 2 for files and directories, 20 for links and 26 for mail. Errors use
    // the next id, so a failed link reports toMessageKey(21).
    int textId = 2;

    final String LABEL = messages.getMessage("UPDATE");
    String DESTINATION_PATH = getDestinationPath();
    final String USER_DISPLAY_NAME = backupFile.getDisplayName();
    String logText;
    // links are reported with their own label, message ids and backup level
    if (-1 != backupFile.getFileSystemObjectType() && backupFile.isFileSystemObject()) {
      logText = messages.getMessage("BS_GENERAL_MSG", LABEL, messages.getMessage("LINK"));
      textId = 20;
      BACKUP_LEVEL = "L";
    } else if (backupFile.isDir()) {
      logText = messages.getMessage("BS_GENERAL_MSG", LABEL, messages.getMessage("DIRECTORY"));
    } else if ("Microsoft Exchange Mail (MAPI)".equals(backupSetProfile.getType())) {
      logText = messages.getMessage("BS_GENERAL_MSG", LABEL, messages.getMessage("MAIL"));
      textId = 26;
      // Mail uses a display path built from subject, mailbox name and node map, and that path is
      // used in every later event and message.
      DESTINATION_PATH =
          MAPINodes.getDisplayPath(DESTINATION_PATH, backupFile.getExMailSubject(),
              backupSetProfile.getMailboxName(), nodeMap);
    } else {
      logText = messages.getMessage("BS_GENERAL_MSG", LABEL, messages.getMessage("FILE"));
    }

    try {
      prepareTask();
      // A delta records the local file's current length and last-modified time. Its checksum is
      // then recorded with type "DeltaChk", and the local delta file is deleted.
      if (backupFile.isDeltaFile()) {
        File bFile = new File(FILENAME);
        String fullBackupJob = backupFile.getFullBackupJob();
        updateDelta(bFile.getAbsolutePath(), FULLPATH, bFile.length(),
            Long.parseLong(backupFile.getLastModified()), backupFile.getType(), MAIL_ID, MAIL_FROM,
            MAIL_TO, MAIL_RECEIVED_DATE, MAIL_SENT_DATE, MAIL_SUBJECT, fullBackupJob, PERMISSION,
            FILE_EXT_TYPE, ACTUAL_FILESIZE, FILE_TYPE, SOURCE_PATH, SOURCE_PATH_CAN, SOURCE_FILE_TYPE,
            DESTINATION_PATH, USER_DISPLAY_NAME, RANGES);
        final String CHECKSUM_TYPE_UPLOAD = messages.getMessage("CHECKSUM");
        final UploadEvent EVENT =
            new UploadEvent("upd", "[" + CHECKSUM_TYPE_UPLOAD + "]", DESTINATION_PATH, "");
        updateChecksum(CHECKSUM_FILE.getPath(), FULLPATH, CHECKSUM_FILE.length(),
            CHECKSUM_FILE.lastModified(), "DeltaChk", EVENT, DESTINATION_PATH, "upd", USER_DISPLAY_NAME, RANGES);
        TextUtil.deleteFile(new File(FILENAME));
      } else {
        boolean isEFSFile = BackupFileLocal.isEFSFile(backupFile.getFileSystemObjectType());
        if ("VMware Virtualization".equals(backupSetProfile.getType())) {
          isEFSFile = backupFile.isLocalFile();
        }

        final UploadEvent EVENT =
            new UploadEvent("upd", "[" + logText + "]", DESTINATION_PATH, "");

        // The boolean tells updateFile whether a checksum accompanies the file; the
        // full-backup-job argument is empty for non-delta files.
        updateFile(FILENAME, FULLPATH, toMessageKey(textId), CHECKSUM_FILE != null, CHECKSUM_FILE,
            BACKUP_LEVEL, FILESIZE, Long.parseLong(backupFile.getLastModified()), MAIL_ID, MAIL_FROM,
            MAIL_TO, MAIL_RECEIVED_DATE, MAIL_SENT_DATE, MAIL_SUBJECT, "",
            PERMISSION, FILE_EXT_TYPE, ACTUAL_FILESIZE, FILE_TYPE, SOURCE_PATH, SOURCE_PATH_CAN,
            SOURCE_FILE_TYPE, EVENT, DESTINATION_PATH, "upd", isEFSFile, USER_DISPLAY_NAME, RANGES);
        if (CHECKSUM_FILE != null) {
          final String CHECKSUM_TYPE_UPLOAD = messages.getMessage("CHECKSUM");
          final UploadEvent CHECKSUM_EVENT = new UploadEvent("upd",
              "[" + CHECKSUM_TYPE_UPLOAD + "]", DESTINATION_PATH, "");

          updateChecksum(CHECKSUM_FILE.getPath(), FULLPATH, CHECKSUM_FILE.length(),
              CHECKSUM_FILE.lastModified(), "", CHECKSUM_EVENT,
              DESTINATION_PATH, "upd", USER_DISPLAY_NAME, RANGES);
        }
      }
    } catch (FileNotFoundException FNF) {
      // A file removed mid-backup is logged as info for FILE sets, by full path, and for MAPI
      // sets, by display path. Other set types report it as an error under textId + 1.
      progressTracker.setFileResult(backupFile, false);
      if ("FILE".equals(backupSetProfile.getType())) {
        String message =
            messages.getMessage("BS_FILE_REMOVED_AFTER_BACKUP_STARTED", FULLPATH);
        backupSetEvent.fireLogInfoEvent(message);
        backupSetEvent.fireLogServerInfoEvent(message);
      } else if ("Microsoft Exchange Mail (MAPI)".equals(backupSetProfile.getType())) {
        String message = messages.getMessage("BS_FILE_REMOVED_AFTER_BACKUP_STARTED",
            DESTINATION_PATH);
        backupSetEvent.fireLogInfoEvent(message);
        backupSetEvent.fireLogServerInfoEvent(message);
      } else {
        String error = ExceptionUtil.describe(FNF);
        String errMsgCode = toMessageKey(textId + 1);
        reportError(messages.getMessage(errMsgCode, FULLPATH, error));
      }
    } catch (SkipFileException SKIP) {

    } catch (ProcessQuotaException QUOTA) {
      // All three quota exceptions forward their message as a quota-exceeded event without marking
      // the file result.
      backupSetEvent.fireQuotaExceededEvent(QUOTA.getMessage());
    } catch (QuotaCheckException QUOTA) {
      backupSetEvent.fireQuotaExceededEvent(QUOTA.getMessage());
    } catch (QuotaExceededException QUOTA) {
      backupSetEvent.fireQuotaExceededEvent(QUOTA.getMessage());
    } catch (Throwable UNKNOWN) {
      progressTracker.setFileResult(backupFile, false);
      String error = ExceptionUtil.describe(UNKNOWN);
      String errMsgCode = toMessageKey(textId + 1);
      reportError(messages.getMessage(errMsgCode, FULLPATH, error));
    } finally {
      // Deletes the checksum file on every exit path, including errors.
      if (CHECKSUM_FILE != null) {
        TextUtil.deleteFile(CHECKSUM_FILE);
      }
    }
  }
}
