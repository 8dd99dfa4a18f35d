// Stand-in for the maker's afc.util string helper.
package com.ixdaria.afc.util;

public final class StringUtil {
	/** Removes every trailing occurrence of suffix. */
	public static String trimTrailing(String s, String suffix) {
		while (suffix.length() > 0 && s.endsWith(suffix)) {
			s = s.substring(0, s.length() - suffix.length());
		}
		return s;
	}
}
