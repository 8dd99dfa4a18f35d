// Stand-in for the maker's afc.util path helper.
package com.ixdaria.afc.util;

import java.io.File;

public final class PathUtil {
	/** Compares two paths after normalising them, ignoring case when asked (Windows). */
	public static boolean isSamePath(String a, String b, boolean ignoreCase) {
		String x = new File(a).getAbsoluteFile().toPath().normalize().toString();
		String y = new File(b).getAbsoluteFile().toPath().normalize().toString();
		return ignoreCase ? x.equalsIgnoreCase(y) : x.equals(y);
	}
}
