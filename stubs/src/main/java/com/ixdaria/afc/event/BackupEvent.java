// Stand-in for the maker's backup event library: one event about a file of a running backup.
package com.ixdaria.afc.event;

public class BackupEvent {
	/** The entry's full path, the operation code ("upd", "err", ...) and a short text. */
	public String path = "", opCode = "", message = "";

	public BackupEvent() {
	}
}
