package com.ixdaria.obc.core.bset.file;

import com.ixdaria.obc.core.profile.BackupSetProfile;

import java.io.File;

/**
 * A file backup set opened for a run: its local folder <data home>/<set id>, which
 * holds the index, the run logs and the statistics.
 */
public class FileBackupSet {
    private final File dir;

    public FileBackupSet(BackupSetProfile profile) {
        this.dir = new File(profile.getHome(), profile.getID());
        dir.mkdirs();
    }

    public File getDir() { return dir; }

    /** Nothing stays open between runs, so there is nothing to release. */
    public void close() {
    }
}
