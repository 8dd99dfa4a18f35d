// Stand-in for the maker's bfs cloud library: where profiles, logs and file versions live on a storage.
package com.ixdaria.afc.bfs.cloud;

public class CloudPaths {
	public static String getProfileFolder() {
		return "profile";
	}

	public static String getLogFolder(String cloudId) {
		return cloudId + "/log";
	}

	/** The folder of a set's files in one tree: "Current" or a job id (history). */
	public static String getFilesFolder(String cloudId, String tree) {
		return cloudId + "/files/" + tree;
	}
}
