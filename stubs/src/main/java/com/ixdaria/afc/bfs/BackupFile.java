// Stand-in for the maker's backup file library: one entry of a backup index (a file's current or
// historical version) with the attributes the engine compares and restores.
package com.ixdaria.afc.bfs;

import java.io.Serializable;

/**
 * Keeps one index entry's attributes as plain fields, read and changed through getters and setters
 * with no checks. The constructor also stores fileSize and revision as decimal strings in
 * actualSize and lastModified, so a later setFileSize or setLastModified changes only one of each
 * pair. clone uses Object.clone, so the copy shares the same field values.
 */
public class BackupFile implements BackupFileEntry, Serializable, Cloneable {
	protected String flag, backupJob, path, name, md5, version, inBackupJob, inFullBackupJob, type, dataName;
	protected String permission = "", lastModified = "0", actualSize = "0", extType = "", existAfter = "";
	protected String target, reverseLink, canonicalPath, targetPath = "", targetCanonicalPath = "";
	protected long revision, fileSize, compSize;
	protected byte fsoType = -1, targetType = 1;

	/**
	 * flag is the directory flag ("T" or "F"), path the full path, name the display name, revision the
	 * last-modified time; the mail fields, the offsets and the trailing counters are not kept.
	 */
	public BackupFile(Object owner, String flag, String backupJob, String path, String name, long revision, String md5,
			boolean current, String version, long fileSize, long compSize, String inBackupJob, int dirDepth, int blockCount,
			String inFullBackupJob, String dName, String mailFrom, String mailTo, String mailSub, String recvDate,
			String sendDate, String fbackupPath, String entryType, String appendOffset, String extra, long now, int i0,
			int i1, boolean b, int i2, String dataName) {
		this.flag = flag;
		this.backupJob = backupJob;
		this.path = path;
		this.name = name;
		this.revision = revision;
		this.md5 = md5;
		this.version = version;
		this.fileSize = fileSize;
		this.compSize = compSize;
		this.inBackupJob = inBackupJob;
		this.inFullBackupJob = inFullBackupJob;
		this.type = entryType;
		this.dataName = dataName;
		this.actualSize = Long.toString(fileSize);
		this.lastModified = Long.toString(revision);
	}

	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}

	public String getFullPath() { return path; }
	public String getDisplayName() { return name; }
	public void setDisplayName(String s) { name = s; }
	public boolean isDir() { return "T".equals(flag); }
	public void setDir(boolean dir) { flag = dir ? "T" : "F"; }
	public void setBackupJob(String s) { backupJob = s; }
	public String getMd5() { return md5; }
	public void setMd5(String s) { md5 = s; }
	public long getFileSize() { return fileSize; }
	public void setFileSize(long n) { fileSize = n; }
	public String getType() { return type; }
	public void setType(String s) { type = s; }
	public String getFilePermission() { return permission; }
	public void setFilePermission(String s) { permission = s; }
	public String getLastModified() { return lastModified; }
	public void setLastModified(String s) { lastModified = s; }
	public String getActualOrgFileSize() { return actualSize; }
	public void setActualOrgFileSize(String s) { actualSize = s; }
	public String getExtType() { return extType; }
	public void setExtType(String s) { extType = s; }
	public void setExistAfter(String s) { existAfter = s; }
	public String getTarget() { return target; }
	public void setTarget(String s) { target = s; }
	public void setReverseLink(String s) { reverseLink = s; }
	public void setCanonicalPath(String s) { canonicalPath = s; }
	public byte getFileSystemObjectType() { return fsoType; }
	public void setFileSystemObjectType(byte b) { fsoType = b; }
	public String getFileSystemObjectTargetPath() { return targetPath; }
	public void setFileSystemObjectTargetPath(String s) { targetPath = s; }
	public String getFileSystemObjectTargetCanonicalPath() { return targetCanonicalPath; }
	public void setFileSystemObjectTargetCanonicalPath(String s) { targetCanonicalPath = s; }
	public byte getFileSystemObjectTargetType() { return targetType; }
	public void setFileSystemObjectTargetType(byte b) { targetType = b; }

	public String toString() {
		return path;
	}
}
