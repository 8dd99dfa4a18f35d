/*
 * Backup set that never excludes a path and, for backup types other than DATABASE, rewrites each
 * output file's Lotus tag so that it keeps the output's own tag values but takes the root id from
 * the matching input file. setDatabaseType sets the type that applyRootTag reads.
 */
package com.alrero.lotus;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.BackupFileSet;
import com.ixdaria.obc.core.bset.file.BackupSet2;
import com.ixdaria.obc.core.bset.file.BackupSetChangeFile;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSetProfile;

public final class LotusRootTagBackupSet extends BackupSetChangeFile {
	public LotusRootTagBackupSet(ProjectInfo projectInfo, BackupSetProfile profile, BackupFileSet fileSet, BackupSetEvent event, String type, boolean enableFileLength, BackupSet2 parentBackupSet, String localKey)
	{
		// Passes true for enableFileLength whatever value the caller supplies.
		super(projectInfo, profile, fileSet, event, type, true, parentBackupSet, localKey);
	}

    public final boolean isExcluded(String relativePath)
    {
    	return false;
    }

    public final void setDatabaseType(String type)
    {
    	backupType = type;
    }

    public final void applyRootTag(BackupFileLocal outputFile, BackupFile inputFile)
    {
		// DATABASE sets leave the output tag untouched.
		if(!"DATABASE".equals(backupType))
		{
			String perm = null;
			// An input with a null or empty tag leaves the output unchanged.
			if((perm = inputFile.getFilePermission()) != null && !"".equals(perm))
			{
				// all tag values come from the output file except the root id, which is taken from the input file
				String outputPerm = outputFile.getFilePermission();
				String version = LotusTagUtil.getVersion(outputPerm);
				String rootName = LotusTagUtil.getRootName(outputPerm);
				String rootPath = LotusTagUtil.getRootPath(outputPerm);
				String rootTitle = LotusTagUtil.getRootTitle(outputPerm);
				String rootId = LotusTagUtil.getRootId(perm);
				String rootUrl = LotusTagUtil.getRootUrl(outputPerm);
				String dbId = LotusTagUtil.getDbId(outputPerm);
				String dbIid = LotusTagUtil.getDbIid(outputPerm);
				String replicaId = LotusTagUtil.getReplicaId(outputPerm);
				String dbCompId = LotusTagUtil.getDbCompId(outputPerm);
				String domino = LotusTagUtil.getDomino(outputPerm);
	
				// Version and database ids come from the output, while the two slots that
				// writeDatabaseTag fills with the database flag and description are null here.
				String rootTags = LotusTagUtil.build(version, rootName, rootPath, rootTitle, rootId, rootUrl, null, null, dbId, dbIid, replicaId, dbCompId, domino);
	
				outputFile.setFilePermission(rootTags);
	            LotusUtils.logMessage("[LotusUtils.Backup.modifyRootTag] " + rootTags);
	
	        }
        }
    }
}
