package com.alrero.lotus;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.BackupFileSet;
import com.ixdaria.obc.core.bset.file.BackupSet2;
import com.ixdaria.obc.core.bset.file.BackupSetChangeFile;
import com.ixdaria.obc.core.profile.BackupSetProfile;

/**
 * Backup set for Lotus Notes/Domino plain backups.
 */
public final class LotusPlainBackupSet extends BackupSetChangeFile {
	public LotusPlainBackupSet(ProjectInfo projectInfo, BackupSetProfile profile, BackupFileSet fileSet,
			BackupSetEvent event, String type, boolean enableFileLength, BackupSet2 parentBackupSet, String localKey) {
		super(projectInfo, profile, fileSet, event, type, true, parentBackupSet, localKey);
	}

	/**
	 * Determines if the given relative path should be excluded from the actual backup.
	 * @param relativePath
	 * @return always <code>false</code>.
	 */
	public final boolean isExcluded(String relativePath) {
		// Nothing is excluded at this level; every relative path is backed up.
		return false;
	}
	
	/**
	 * Overrides the <code>isDatabaseOrCopy</code> method of the super class.
	 * @return always <code>true</code>.
	 */
	protected final boolean isDatabaseOrCopy() {
		// Always true, so files in this set are always treated as database or copy content.
		return true;
	}
}
