// Stand-in for the maker's bfs cloud library: how an entry's content was sent; "DI" and "DD" mark
// incremental and differential deltas, anything else is a whole file.
package com.ixdaria.afc.bfs.cloud;

public enum TransferType {
	FULL, DELTA_INC, DELTA_DIFF;

	public static TransferType fromType(String type) {
		return "DI".equals(type) ? DELTA_INC : "DD".equals(type) ? DELTA_DIFF : FULL;
	}
}
