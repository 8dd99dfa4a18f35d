/*
 * Adds caching to the cloud update task. Paths already marked in a FileCacheHandler skip the
 * history-storing step of the parent's run, and each path whose history is stored is then marked.
 * Both hooks act only when caching is enabled and the cache is a FileCacheHandler; otherwise
 * nothing is skipped or recorded.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.cloud.CloudStorage;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.alrero.lotus.BackupSetConfig;
import com.alrero.lotus.MessageUpdater;

public final class CloudUpdateFileCacheTask extends CloudUpdateFileTask {
  public CloudUpdateFileCacheTask(BackupSet2 backupSet2, BackupFileLocal backupFile,
      String basePath, CloudStorage cloudStorageFile, MAPIExMessageBackupManager manager,
      BackupSetConfig backupSetConfig, MessageUpdater messageUpdater) {
    super(backupSet2, backupFile, basePath, cloudStorageFile, manager, backupSetConfig, messageUpdater);
    enableOverwrite();
  }

  protected final boolean isPathSkipped(String path)
  {
    // Returning false here makes the parent store history as usual.
    if (cacheEnabled && fileCache instanceof FileCacheHandler)
    {
      return ((FileCacheHandler)fileCache).isSkipped(path);
    }
    return false;
  }

  protected final void onPathSkipped(String path)
  {
    if (cacheEnabled && fileCache instanceof FileCacheHandler)
    {
      FileCacheHandler fileCacheHandler = (FileCacheHandler)fileCache;
      fileCacheHandler.markSkipped(path);
    }
  }
}
