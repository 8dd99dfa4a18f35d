// Stand-in for the maker's Lotus Notes/Domino API file entry: one file or folder of the plain data folder that
// LotusBackupManager (the Domino stand-in) lists. Symbolic links are the links; an entry reached through a folder
// link is a "linked file" and is read from the link's target.
package com.ixdaria.afc.lotus;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class LotusFile {
	/** The first name of every virtual path; a Lotus set's selected paths look like "LotusNotes/mail/a.nsf". */
	public static final String VIRTUAL_ROOT = "LotusNotes";

	private final File file;
	private final String relativePath;
	private final String backupPath;
	private final boolean linked;
	private String[] dbInfo;

	/**
	 * @param file the entry as seen through the data folder
	 * @param relativePath its path below the data folder ("" for the data folder)
	 * @param backupPath the path on disk it is read from
	 * @param linked whether it lies under a folder link
	 */
	LotusFile(File file, String relativePath, String backupPath, boolean linked) {
		this.file = file;
		this.relativePath = relativePath;
		this.backupPath = backupPath;
		this.linked = linked;
	}

	/** The set's path of this entry: VIRTUAL_ROOT, then the relative path with '/'. */
	public String getVirtualPath() {
		return relativePath.length() == 0 ? VIRTUAL_ROOT : VIRTUAL_ROOT + "/" + getLogicalPath();
	}

	/** The path below the data folder with '/' separators, as Notes names a database. */
	public String getLogicalPath() {
		return relativePath.replace(File.separatorChar, '/');
	}

	public String getRelativeFilePath() {
		return relativePath;
	}

	public String getBackupPath() {
		return backupPath;
	}

	public String getPhysicalPath() {
		return backupPath;
	}

	/** The absolute path a link points to; the backup path for an entry that is no link or whose target is missing. */
	public String getLinkTargetPath() {
		try {
			return isLink() ? file.toPath().toRealPath().toString() : backupPath;
		} catch (IOException e) {
			return backupPath;
		}
	}

	public long getLastModified() {
		return file.lastModified();
	}

	public boolean isDir() {
		return file.isDirectory();
	}

	public boolean isLink() {
		return Files.isSymbolicLink(file.toPath());
	}

	public boolean isDirLink() {
		return isLink() && isDir();
	}

	public boolean isDBLink() {
		return isLink() && isNoteFile();
	}

	public boolean isLinkedFile() {
		return linked;
	}

	/** A database: a file (or a link to one) named *.nsf, *.ntf or *.box. */
	public boolean isNoteFile() {
		return LotusBackupManager.isDatabase(this) && file.isFile();
	}

	/** Keeps the database information LotusBackupManager.getDBInfo answered: {DB id, instance id, title}. */
	public void setDBInfo(String[] info) {
		dbInfo = info;
	}

	public String getDBID() {
		return dbInfo == null ? null : dbInfo[0];
	}

	public String getDBIID() {
		return dbInfo == null ? null : dbInfo[1];
	}

	public String getUserDescription() {
		return dbInfo == null ? null : dbInfo[2];
	}

	String getName() {
		return file.getName();
	}
}
