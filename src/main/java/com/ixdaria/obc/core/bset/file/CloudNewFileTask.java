/*
 * Adds no behaviour of its own: a final subclass of FileTask that passes every constructor
 * argument, including the task queue, straight to the parent constructor.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.cloud.CloudStorage;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.alrero.lotus.BackupSetConfig;

public final class CloudNewFileTask extends FileTask {
  public CloudNewFileTask(BackupSet2 backupSet2, BackupFileLocal backupFile, CloudStorage cloudStorageFile,
      BackupSetConfig backupSetConfig, BackupFileSet fileSet, TaskQueue queue) {
    super(backupSet2, backupFile, cloudStorageFile, backupSetConfig, fileSet, queue);
  }
}
