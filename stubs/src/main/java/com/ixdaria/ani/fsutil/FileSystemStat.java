// Stand-in for the maker's native file system statistics library; no member of it is called here.
package com.ixdaria.ani.fsutil;

public final class FileSystemStat {
	private static final FileSystemStat INSTANCE = new FileSystemStat();

	public static FileSystemStat getInstance() {
		return INSTANCE;
	}
}
