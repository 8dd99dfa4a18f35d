package com.alrero.lotus;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.BackupFileKey;
import com.ixdaria.afc.bfs.cloud.CloudDestinationMap;
import com.ixdaria.afc.bfs.cloud.CloudFileException;
import com.ixdaria.afc.bfs.cloud.CloudPaths;
import com.ixdaria.afc.bfs.cloud.FileHistoryOptions;
import com.ixdaria.afc.bfs.cloud.VersionOrder;
import com.ixdaria.afc.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudStorage;
import com.ixdaria.afc.db.bdb.BlockDB;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.TextUtil;
import com.ixdaria.obc.core.bset.file.BackupFileSet;
import com.ixdaria.obc.core.profile.BackupFileLocal;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The backup index of one set on one destination, kept in a BlockDB in the local index folder: each
 * entry under the tree "Current" (the latest version) or a job id (the versions that job replaced).
 * It also places file content on the destination's storages: <cloud id>/files/<tree>/<path>.
 */
public class CloudDatabase {
	/** Checksums of local files by path, size and time, shared by every database. */
	private static final HashMap checksums = new HashMap();

	private final String cloudId;
	private final CloudDestinationMap clouds;
	private final BackupSetEvent task;
	private BlockDB db;

	public CloudDatabase(String cloudId, String cloudKey, File indexDir, String mode, BackupSetEvent task,
			CloudDestinationMap clouds, Object options) throws CloudFileException {
		this.cloudId = cloudId;
		this.clouds = clouds;
		this.task = task;
		try {
			if (!indexDir.isDirectory() && !indexDir.mkdirs()) throw new IOException("Cannot create " + indexDir);
			db = new BlockDB(null, indexDir, "index", BackupFileKey.class, BackupFile.class, true, true, mode, 128, 16,
					(short) 0, 12, (byte) 0, 2, 1);
		} catch (IOException e) {
			throw new CloudFileException(e.getMessage(), e);
		}
	}

	/** Fails when the index file cannot be read. */
	public void checkIndex() throws IOException {
		db.iterator();
	}

	/** Drops entries that carry no path. */
	public void repairIndex() throws IOException {
		for (Iterator i = db.iterator(); i.hasNext();) {
			if (((BackupFile) i.next()).getFullPath() == null) i.remove();
		}
	}

	public static void clearCache() {
		synchronized (checksums) {
			checksums.clear();
		}
	}

	/** The MD5 of a local file as hex; FileNotFoundException when it is gone. */
	public static String checksum(File f) throws IOException {
		String key = f.getPath() + "|" + f.length() + "|" + f.lastModified();
		synchronized (checksums) {
			if (checksums.containsKey(key)) return (String) checksums.get(key);
		}
		InputStream in = new FileInputStream(f);
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buf = new byte[65536];
			for (int n; (n = in.read(buf)) > 0;) md.update(buf, 0, n);
			StringBuffer sb = new StringBuffer();
			byte[] d = md.digest();
			for (int i = 0; i < d.length; i++) sb.append(Integer.toHexString((d[i] & 0xff) | 0x100).substring(1));
			synchronized (checksums) {
				checksums.put(key, sb.toString());
			}
			return sb.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException(e.toString());
		} finally {
			in.close();
		}
	}

	private Map tree(String tree) {
		return db.subMap(new BackupFileKey(tree, ""), new BackupFileKey(tree + "\0", ""));
	}

	public BackupFile getFile(String tree, String path) {
		return (BackupFile) db.get(new BackupFileKey(tree, path));
	}

	public void putFile(String tree, BackupFile f) throws IOException {
		db.insert(new BackupFileKey(tree, f), f);
	}

	/** The entries of a tree directly inside folder dir. */
	public Iterator listFiles(String tree, String dir, Object filter) {
		ArrayList list = new ArrayList();
		for (Iterator i = tree(tree).values().iterator(); i.hasNext();) {
			BackupFile f = (BackupFile) i.next();
			if (TextUtil.getParentPath(f.getFullPath()).equals(dir)) list.add(f);
		}
		return list.iterator();
	}

	public Iterator listAll(String tree, Object filter) throws CloudFileException {
		return new ArrayList(tree(tree).values()).iterator();
	}

	/** Whether no entry of the tree lies under path ("" for the whole tree). */
	public boolean isEmpty(String tree, String path) throws CloudFileException {
		for (Iterator i = listAll(tree, null); i.hasNext();) {
			if (((BackupFile) i.next()).getFullPath().startsWith(path)) return false;
		}
		return true;
	}

	/** The current entry whose target is the given link target, or null. */
	public BackupFile findByTarget(String target) {
		for (Iterator i = tree("Current").values().iterator(); i.hasNext();) {
			BackupFile f = (BackupFile) i.next();
			if (target != null && target.equals(f.getTarget())) return f;
		}
		return null;
	}

	/** The oldest stored version of a path (the earliest job's), else the current one. */
	public BackupFile getFileVersion(String tree, String path, VersionOrder order, Object filter) throws IOException {
		for (Iterator i = db.iterator(); i.hasNext();) {
			BackupFile f = (BackupFile) i.next();
			if (path.equals(f.getFullPath())) return f;
		}
		return getFile(tree, path);
	}

	/** The remote path of an entry's content in a tree. */
	public String getRemotePath(String tree, String fullPath) {
		String rel = fullPath.replace('\\', '/').replace(":", "");
		while (rel.startsWith("/")) rel = rel.substring(1);
		return CloudPaths.getFilesFolder(cloudId, tree) + "/" + rel;
	}

	/** Sends a local file to every storage of the destination as the entry's content in a tree. */
	public void upload(File local, String tree, String fullPath, boolean overwrite) throws CloudException {
		for (int i = 0;; i++) {
			CloudStorage cloud;
			try {
				cloud = clouds.getCloud(i);
			} catch (IndexOutOfBoundsException e) {
				return;
			}
			cloud.upload(local.getPath(), getRemotePath(tree, fullPath), false, overwrite, false);
		}
	}

	/**
	 * Moves the current version of a file to the job's history: its index entry, and its content on every
	 * storage unless a delta (fullBackupJob not "") is sent, which is based on that content. The current
	 * content is removed only once every storage holds its history copy, so a full storage costs none.
	 */
	public void storeHistory(BackupFileLocal f, BackupFileSet fileSet, String jobId, String fullBackupJob)
			throws IOException, CloudException {
		String path = f.getFullPath();
		BackupFile cur = getFile("Current", path);
		if (cur == null) return;
		String src = getRemotePath("Current", path);
		ArrayList copied = new ArrayList();
		for (int i = 0; "".equals(fullBackupJob); i++) {
			CloudStorage cloud;
			try {
				cloud = clouds.getCloud(i);
			} catch (IndexOutOfBoundsException e) {
				break;
			}
			if (!cloud.exists(src)) continue;
			InputStream in = cloud.openInputStream(src);
			try {
				OutputStream out = cloud.openOutputStream(getRemotePath(jobId, path), true, true, null);
				try {
					byte[] buf = new byte[65536];
					for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			copied.add(cloud);
		}
		for (Iterator i = copied.iterator(); i.hasNext();) ((CloudStorage) i.next()).delete(src);
		BackupFile old = (BackupFile) cur.clone();
		old.setExistAfter(jobId);
		putFile(jobId, old);
	}

	/** Records a version of a file in a job's history (index only; the content stays where it is). */
	public void storeFileHistory(String jobId, String path, BackupFile file, String inJob, FileHistoryOptions options,
			BackupFile version) throws IOException {
		putFile(jobId, version);
	}

	public void updateHeader(String tree, String path, String dir, String displayName, String jobId,
			BackupFileSet fileSet) throws IOException {
		BackupFile f = (BackupFile) getFile(tree, path).clone();
		f.setDir("T".equals(dir));
		f.setDisplayName(displayName);
		f.setExistAfter(jobId);
		putFile(tree, f);
	}

	/** Stores the index when commit is true; otherwise the changes of this run are dropped. */
	public void close(boolean commit) {
		try {
			if (commit && db != null) db.close();
		} catch (IOException e) {
			task.fireLogErrorEvent("[CloudDatabase.close] " + e.getMessage());
		} finally {
			db = null;
		}
	}

	public String toString() {
		return "CloudDatabase{" + cloudId + ", " + db + "}";
	}
}
