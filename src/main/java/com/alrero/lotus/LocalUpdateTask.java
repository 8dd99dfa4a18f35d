package com.alrero.lotus;

import com.ixdaria.afc.bfs.BackupFile;

import java.io.IOException;

/**
 * An attribute change of one entry (permission, or last-modified time, type, size and display name)
 * queued by a task and applied to the "Current" entry of the index once the task is done.
 */
public class LocalUpdateTask {
	private final String jobId, permission, dir, fullPath, extType;
	private final long lastModified, actualSize;
	private String displayName;

	public LocalUpdateTask(String jobId, String permission, String dir, String fullPath, long lastModified,
			String extType, long actualSize, long processed, long total, long processedBytes, long totalBytes) {
		this.jobId = jobId;
		this.permission = permission;
		this.dir = dir;
		this.fullPath = fullPath;
		this.lastModified = lastModified;
		this.extType = extType;
		this.actualSize = actualSize;
	}

	public LocalUpdateTask(String jobId, String dir, String fullPath, long lastModified, String extType,
			long actualSize, long processed, long total, long processedBytes, long totalBytes) {
		this(jobId, null, dir, fullPath, lastModified, extType, actualSize, processed, total, processedBytes, totalBytes);
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/** Writes the change into the index entry and returns it; an entry no longer in the index is left alone (null). */
	public BackupFile applyTo(CloudDatabase db) throws IOException {
		BackupFile f = db.getFile("Current", fullPath);
		if (f == null) return null;
		f = (BackupFile) f.clone();
		if (permission != null) f.setFilePermission(permission);
		if (displayName != null) f.setDisplayName(displayName);
		f.setDir("T".equals(dir));
		f.setLastModified(Long.toString(lastModified));
		f.setExtType(extType);
		f.setActualOrgFileSize(Long.toString(actualSize));
		f.setExistAfter(jobId);
		db.putFile("Current", f);
		return f;
	}
}
