// Stand-in for the maker's Lotus Notes/Domino backup API (a host program): works on a plain data folder.
// notes.ini holds "key=value" lines; Directory= names the data folder (relative: to notes.ini's folder) and
// TRANSLOG_Path= the transaction-log folder (relative: to the data folder). Files named *.nsf, *.ntf or *.box are
// databases, symbolic links are the links. A database is readable when it is a file that can be read and is not
// empty; checkIntegrity fails on anything else. Its title is its first line, its DB id the CRC-32 of its content,
// its instance id its last-modified time (hex). backupDB and copy* copy files and answer AFC_LOTUS_SUCCESS or an
// error code; a link is saved as a file that holds its target path. Without TRANSLOG_Path no database is logged:
// backupDB still copies it and answers AFC_LOTUS_ERR_DB_NOT_LOGGED.
package com.ixdaria.afc.lotus;

import com.ixdaria.afc.util.TextUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.CRC32;

public class LotusBackupManager {
	public static final String SUCCESS = "AFC_LOTUS_SUCCESS";
	public static final String ERR_NOT_LOGGED = "AFC_LOTUS_ERR_DB_NOT_LOGGED";
	public static final String ERR_INVALID_DB = "AFC_LOTUS_ERR_INVALID_DB";
	public static final String ERR_COPY = "AFC_LOTUS_ERR_COPY";

	/** Debug output switch, on with the system property cbs.debug. */
	public static boolean debug = Boolean.getBoolean("cbs.debug");

	private final String dataDir;
	private final String transactionLogDir;

	private LotusBackupManager(String dataDir, String transactionLogDir) {
		this.dataDir = dataDir;
		this.transactionLogDir = transactionLogDir;
	}

	/**
	 * Opens the data folder that the notes.ini names; a notes.ini that can't be read gives an empty data folder path.
	 * @param client false for a Domino server, true for a Notes client (both work alike here)
	 */
	public static LotusBackupManager getNotesManager(String notesIni, boolean client) {
		String dir = "", log = "";
		try {
			BufferedReader in = new BufferedReader(new FileReader(notesIni));
			try {
				for (String line; (line = in.readLine()) != null;) {
					int i = line.indexOf('=');
					String key = i < 0 ? "" : line.substring(0, i).trim();
					if ("Directory".equalsIgnoreCase(key)) {
						dir = line.substring(i + 1).trim();
					} else if ("TRANSLOG_Path".equalsIgnoreCase(key)) {
						log = line.substring(i + 1).trim();
					}
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return new LotusBackupManager("", "");
		}
		File d = new File(dir);
		if (!d.isAbsolute()) {
			d = new File(new File(notesIni).getAbsoluteFile().getParentFile(), dir);
		}
		File l = new File(log);
		if (log.length() > 0 && !l.isAbsolute()) {
			l = new File(d, log);
		}
		return new LotusBackupManager(d.getPath(), log.length() == 0 ? "" : l.getPath());
	}

	/** Whether the entry is named as a database (*.nsf, *.ntf, *.box) and is no folder. */
	public static boolean isDatabase(LotusFile file) {
		String name = file.getName().toLowerCase();
		return !file.isDir() && (name.endsWith(".nsf") || name.endsWith(".ntf") || name.endsWith(".box"));
	}

	public String getDataDir() {
		return dataDir;
	}

	/** The transaction-log folder's absolute path, "" when notes.ini names none. */
	public String getTransactionLogDir() {
		return transactionLogDir;
	}

	/** The last-modified time (milliseconds) of the newest file in the transaction-log folder, "" when there is none. */
	public String getLogTime() {
		File[] logs = transactionLogDir.length() == 0 ? null : new File(transactionLogDir).listFiles();
		long time = 0;
		for (int i = 0; logs != null && i < logs.length; i++) {
			time = Math.max(time, logs[i].lastModified());
		}
		return time == 0 ? "" : String.valueOf(time);
	}

	public LotusFile getLotusFileDataDir() {
		return new LotusFile(new File(dataDir), "", dataDir, false);
	}

	/** The entries of a folder (null: the data folder), sorted by name; null when it is no folder. */
	public LotusFile[] listFiles(LotusFile dir) {
		if (dir == null) {
			dir = getLotusFileDataDir();
		}
		String rel = dir.getRelativeFilePath();
		String[] names = dataDir.length() == 0 ? null : new File(dataDir, rel).list();
		if (names == null) {
			return null;
		}
		Arrays.sort(names);
		boolean linked = dir.isDirLink() || dir.isLinkedFile();
		String from = dir.isDirLink() ? dir.getLinkTargetPath() : dir.getBackupPath();
		LotusFile[] files = new LotusFile[names.length];
		for (int i = 0; i < names.length; i++) {
			String r = rel.length() == 0 ? names[i] : rel + File.separator + names[i];
			File f = new File(dataDir, r);
			files[i] = new LotusFile(f, r, linked ? new File(from, names[i]).getPath() : f.getPath(), linked);
		}
		return files;
	}

	/** Throws when the file is no readable database (missing, a folder, unreadable or empty). */
	public void checkIntegrity(String path) throws LotusExpt {
		try {
			InputStream in = new FileInputStream(path);
			try {
				if (in.read() >= 0) {
					return;
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// falls through: not readable
		}
		throw new LotusExpt(ERR_INVALID_DB);
	}

	/**
	 * Copies a readable database to outFile.
	 * @param timestamp the run's time; the copy keeps the database's own time
	 */
	public String backupDB(String dbPath, String outFile, long timestamp) {
		try {
			checkIntegrity(dbPath);
		} catch (LotusExpt e) {
			return e.getMessage();
		}
		String res = copyFileAbsolute(dbPath, outFile);
		return SUCCESS.equals(res) && transactionLogDir.length() == 0 ? ERR_NOT_LOGGED : res;
	}

	/** Copies a file given by its path below the data folder and gives the copy the time lastModified. */
	public String copyDataFile(String relativePath, String outFile, long lastModified) {
		String res = copyFileAbsolute(new File(dataDir, relativePath).getPath(), outFile);
		if (SUCCESS.equals(res)) {
			new File(outFile).setLastModified(lastModified);
		}
		return res;
	}

	/** Copies a file; a symbolic link is saved as a file that holds its target path. */
	public String copyFileAbsolute(String path, String outFile) {
		try {
			if (Files.isSymbolicLink(new File(path).toPath())) {
				TextUtil.mkdirs(new File(outFile).getAbsoluteFile().getParentFile(), true);
				Writer out = new FileWriter(outFile);
				try {
					out.write(Files.readSymbolicLink(new File(path).toPath()).toString());
				} finally {
					out.close();
				}
			} else {
				TextUtil.copyFile(path, outFile);
			}
			return SUCCESS;
		} catch (IOException e) {
			return ERR_COPY;
		}
	}

	/** The database's information {DB id, instance id, title}; null when it can't be read. */
	public String[] getDBInfo(String dbPath) {
		try {
			CRC32 crc = new CRC32();
			StringBuffer title = new StringBuffer();
			InputStream in = new FileInputStream(dbPath);
			try {
				byte[] buf = new byte[65536];
				boolean firstLine = true;
				for (int n; (n = in.read(buf)) > 0;) {
					crc.update(buf, 0, n);
					for (int i = 0; firstLine && i < n; i++) {
						firstLine = buf[i] != '\n' && buf[i] != '\r';
						if (firstLine) {
							title.append((char) (buf[i] & 0xff));
						}
					}
				}
			} finally {
				in.close();
			}
			return new String[] {Long.toHexString(crc.getValue()).toUpperCase(),
				Long.toHexString(new File(dbPath).lastModified()).toUpperCase(), title.toString().trim()};
		} catch (IOException e) {
			return null;
		}
	}

	/** Creates a folder and its parents. */
	public void mkdirs(String path) throws LotusExpt {
		File dir = new File(path);
		if (!dir.mkdirs() && !dir.isDirectory()) {
			throw new LotusExpt(ERR_COPY);
		}
	}
}
