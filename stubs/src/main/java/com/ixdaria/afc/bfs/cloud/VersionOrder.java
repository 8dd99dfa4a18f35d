// Stand-in for the maker's bfs cloud library: which stored version of a file to pick.
package com.ixdaria.afc.bfs.cloud;

public enum VersionOrder {
	FIRST
}
