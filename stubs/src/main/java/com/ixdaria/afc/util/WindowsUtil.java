// Stand-in for the maker's native Windows helper. Its native library is absent here, so it is
// never available and the program runs without it.
package com.ixdaria.afc.util;

public final class WindowsUtil implements ShellFolderHelper {
	public static final boolean available = false;

	/** The location id; unknown (-1) without the native library. */
	public int getLocationID() {
		return -1;
	}

	/** The common application data folder (id 35) from the environment, else "". */
	public String getSHfolderPath(short id) {
		String s = id == 35 ? System.getenv("ProgramData") : null;
		return s == null ? "" : s;
	}
}
