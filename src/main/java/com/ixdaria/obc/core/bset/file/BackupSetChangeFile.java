package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupSetProfile;

import java.io.File;
import java.util.ArrayList;

/**
 * A backup run over a given source list: the changed paths a CDP monitor reported, or every file
 * under a local folder (localKey) that a subclass does not exclude; those are kept under the
 * folder's name and their path inside it, e.g. "LotusNotes/data/names.nsf".
 */
public class BackupSetChangeFile extends BackupSet2 {
    /** What the sources are, e.g. "DATABASE" for database copies. */
    protected String backupType;
    private final ArrayList changes;
    private final String root;

    protected BackupSetChangeFile(ProjectInfo info, BackupSetProfile profile, BackupFileSet fileSet,
                                  BackupSetEvent event, String type, boolean enableFileLength,
                                  BackupSet2 parentBackupSet, String localKey) {
        super(info, profile, fileSet, event, parentBackupSet);
        this.backupType = type;
        this.root = localKey == null ? null : new File(localKey).getAbsolutePath();
        this.changes = null;
    }

    /** A run over the changed paths (files or folders) of a set; paths gone since are skipped. */
    public BackupSetChangeFile(ProjectInfo info, BackupSetProfile profile, BackupFileSet fileSet,
                               BackupSetEvent event, ArrayList changes) {
        super(info, profile, fileSet, event, null);
        this.changes = changes;
        this.root = null;
    }

    protected ArrayList getSources() {
        if (changes != null) return changes;
        ArrayList list = new ArrayList();
        list.add(root);
        return list;
    }

    /** Whether a path relative to the local folder stays out of the backup; nothing does here. */
    public boolean isExcluded(String relativePath) {
        return false;
    }

    private String relative(String path) {
        return path.length() > root.length() ? path.substring(root.length()) : "";
    }

    protected boolean isIncluded(String path) {
        return root == null ? super.isIncluded(path) : !isExcluded(relative(path));
    }

    protected String toFullPath(String path) {
        return root == null ? path : new File(root).getName() + relative(path).replace(File.separatorChar, '/');
    }

    protected boolean isDescended(String path) {
        return root == null ? super.isDescended(path) : isIncluded(path);
    }
}
