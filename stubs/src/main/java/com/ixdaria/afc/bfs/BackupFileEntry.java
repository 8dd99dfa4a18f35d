// Stand-in for the maker's backup file library: what a file set's getFile answers (a BackupFile).
package com.ixdaria.afc.bfs;

public interface BackupFileEntry {
	String getFullPath();
}
