package com.ixdaria.obc.core.action.cloud;

import com.alrero.lotus.BackupRunner;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.FileBackupSet;
import com.ixdaria.obc.core.profile.BackupSetProfile;

import java.util.ArrayList;

/**
 * One backup of a set (all selected sources, or the given changed paths) to one destination, run in
 * this process with the set's data home; the run's lines go to standard output.
 */
public class CloudBackupSetCmd implements Runnable {
    private final FileBackupSet fileSet;
    private final BackupSetProfile profile;
    private final ArrayList sources;
    private final String destination;

    public CloudBackupSetCmd(FileBackupSet fileSet, BackupSetProfile profile, String schedule, String backupType,
                             ArrayList sources, String destination, boolean cleanup, long cdpMaxFileTime,
                             Object options) {
        this.fileSet = fileSet;
        this.profile = profile;
        this.sources = sources;
        this.destination = destination;
    }

    public void run() {
        try {
            ProjectInfo info = new ProjectInfo(profile.getHome(), profile.getHome(), true);
            new BackupRunner(info, profile, null) {}.run(fileSet, destination, sources);
        } catch (Exception e) {
            System.err.println("[CloudBackupSetCmd.run] " + profile.getNameAndId() + ": " + e);
        }
    }
}
