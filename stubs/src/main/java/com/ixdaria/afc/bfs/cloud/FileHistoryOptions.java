// Stand-in for the maker's bfs cloud library: options of a history copy (none are used).
package com.ixdaria.afc.bfs.cloud;

public class FileHistoryOptions {
	public FileHistoryOptions() {
	}
}
