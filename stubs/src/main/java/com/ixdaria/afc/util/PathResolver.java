// Stand-in for the maker's afc.util path resolver: replaces the %TIMESTAMP% token of a path with the run's time.
package com.ixdaria.afc.util;

import java.util.Date;

public class PathResolver {
	/** The token that resolve replaces. */
	public static final String TIMESTAMP = "%TIMESTAMP%";

	/** The path with each %TIMESTAMP% replaced by the timestamp as "yyyy-MM-dd-HH-mm-ss"; other paths unchanged. */
	public String resolve(String path, long timestamp) {
		int i = path.indexOf(TIMESTAMP);
		if (i < 0) {
			return path;
		}
		StringBuffer sb = new StringBuffer(path.substring(0, i));
		sb.append(DateFormatter.format(new Date(timestamp), "yyyy-MM-dd-HH-mm-ss"));
		return sb.append(resolve(path.substring(i + TIMESTAMP.length()), timestamp)).toString();
	}
}
