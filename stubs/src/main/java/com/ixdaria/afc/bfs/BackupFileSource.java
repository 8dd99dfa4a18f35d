// Stand-in for the maker's backup file library: marks a file set that answers from a backup index.
package com.ixdaria.afc.bfs;

public interface BackupFileSource {
}
