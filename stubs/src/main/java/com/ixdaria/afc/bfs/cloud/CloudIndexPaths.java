// Stand-in for the maker's bfs cloud library: where a set's index lives on a storage.
package com.ixdaria.afc.bfs.cloud;

public class CloudIndexPaths {
	public static String getIndexFolder(String cloudId) {
		return cloudId + "/index";
	}
}
