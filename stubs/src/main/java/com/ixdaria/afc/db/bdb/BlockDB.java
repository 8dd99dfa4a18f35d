// Stand-in for the maker's block database: a sorted key -> value map kept in memory and stored as one
// serialized file <dir>/<name>.bdb on commit; the tuning arguments of the real engine are ignored.
package com.ixdaria.afc.db.bdb;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

public class BlockDB {
	private final File file, lockFile;
	private TreeMap map;
	private IOException openError;
	private long lastActivity;

	/** Loads the file when it exists; a missing file is an empty database when create is true. */
	public BlockDB(Object owner, File dir, String name, Class keyClass, Class elemClass, boolean create, boolean b,
			String mode, int i1, int i2, short s, int i3, byte by, int i4, int i5) {
		file = new File(dir, name + ".bdb");
		lockFile = new File(dir, name + ".lck");
		map = new TreeMap();
		if (file.exists()) {
			try {
				ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
				try {
					map = (TreeMap) in.readObject();
				} finally {
					in.close();
				}
			} catch (Exception e) {
				openError = new IOException("Cannot read " + file + ": " + e, e);
			}
		} else if (!create) {
			openError = new IOException("No database " + file);
		}
	}

	private void check() throws IOException {
		if (openError != null) throw openError;
	}

	public synchronized void insert(Object key, Object value) throws IOException {
		check();
		map.put(key, value);
	}

	public synchronized Object get(Object key) {
		return map.get(key);
	}

	/** The live entries with from <= key < to, in key order. */
	public synchronized SortedMap subMap(Object from, Object to) {
		return map.subMap(from, to);
	}

	/** The values in key order; remove() deletes the entry. */
	public synchronized Iterator iterator() throws IOException {
		check();
		return map.values().iterator();
	}

	public synchronized void commit() throws IOException {
		check();
		file.getParentFile().mkdirs();
		File tmp = new File(file.getPath() + ".tmp");
		ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)));
		try {
			out.writeObject(map);
		} finally {
			out.close();
		}
		if (file.exists() && !file.delete() || !tmp.renameTo(file)) throw new IOException("Cannot replace " + file);
	}

	public synchronized void close() throws IOException {
		commit();
		lockFile.delete();
	}

	public void setLastActivity() {
		lastActivity = System.currentTimeMillis();
	}

	/** Marks the database as in use by writing the time of the last activity into <name>.lck. */
	public void updateLockFile() {
		try {
			lockFile.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(lockFile);
			out.write(Long.toString(lastActivity).getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
		}
	}

	public String toString() {
		return file.getPath();
	}
}
