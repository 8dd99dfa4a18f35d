package com.alrero.lotus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Reads the statistics a backup run records in <data home>/<set id>/stats.properties: under a key
 * (such as "BACKUP_STATISTICS") the latest job id, and under key.<destination id> the latest job id
 * of that destination.
 */
public class BackupStatsReader {
	private final File dataHome;

	public BackupStatsReader(File dataHome) {
		this.dataHome = dataHome;
	}

	private File getFile(String setId) {
		return new File(new File(dataHome, setId), "stats.properties");
	}

	private Properties load(String setId) throws IOException {
		Properties p = new Properties();
		File f = getFile(setId);
		if (f.exists()) {
			InputStream in = new FileInputStream(f);
			try {
				p.load(in);
			} finally {
				in.close();
			}
		}
		return p;
	}

	/** The latest value, "" when none was recorded. */
	public String readStat(String key, String setId) throws IOException {
		return load(setId).getProperty(key, "");
	}

	public String readDestinationStat(String key, String setId, String destId) throws IOException {
		return load(setId).getProperty(key + "." + destId, "");
	}

	/** Records value as the latest for the set and for the destination. */
	synchronized void writeStat(String key, String setId, String destId, String value) throws IOException {
		Properties p = load(setId);
		p.setProperty(key, value);
		p.setProperty(key + "." + destId, value);
		File f = getFile(setId);
		f.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(f);
		try {
			p.store(out, null);
		} finally {
			out.close();
		}
	}
}
