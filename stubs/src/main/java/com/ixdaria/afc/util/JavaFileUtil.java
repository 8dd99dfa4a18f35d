// Stand-in for the maker's native macOS file helper: pure-Java replacements of the called members.
package com.ixdaria.afc.util;

import java.io.File;
import java.util.Locale;

public final class JavaFileUtil {
	public static final boolean available = true;

	/** The country code of the default locale. */
	public String getLocationCode() {
		return Locale.getDefault().getCountry();
	}

	public boolean prepareFolder(String path) {
		File f = new File(path);
		return f.isDirectory() || f.mkdirs();
	}

	public long getDataSize(String path) {
		return new File(path).length();
	}

	/** Java sees no resource fork, so its size is 0. */
	public long getResourceSize(String path) {
		return 0L;
	}
}
