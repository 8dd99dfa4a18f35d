// Stand-in for the maker's afc.util file helper: plain java.io calls.
package com.ixdaria.afc.util;

import java.io.File;

public final class FileUtil {
	public static boolean exists(File f) {
		return TextUtil.exists(f);
	}

	public static boolean mkdirs(File dir) {
		return dir.mkdirs();
	}
}
