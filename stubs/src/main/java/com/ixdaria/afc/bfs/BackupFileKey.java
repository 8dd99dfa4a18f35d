// Stand-in for the maker's backup file library: the index key of an entry, its tree ("Current" or a
// job id) and full path; ordered by tree, then path.
package com.ixdaria.afc.bfs;

import java.io.Serializable;

public class BackupFileKey implements Comparable, Serializable {
	private final String tree, path;

	public BackupFileKey(String tree, BackupFile f) {
		this(tree, f.getFullPath());
	}

	public BackupFileKey(String tree, String path) {
		this.tree = tree;
		this.path = path;
	}

	public int compareTo(Object o) {
		BackupFileKey k = (BackupFileKey) o;
		int c = tree.compareTo(k.tree);
		return c != 0 ? c : path.compareTo(k.path);
	}

	public boolean equals(Object o) {
		return o instanceof BackupFileKey && compareTo(o) == 0;
	}

	public int hashCode() {
		return tree.hashCode() * 31 + path.hashCode();
	}
}
