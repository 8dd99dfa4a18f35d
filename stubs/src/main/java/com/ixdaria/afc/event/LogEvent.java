// Stand-in for the maker's event library: one backup-log record.
package com.ixdaria.afc.event;

public class LogEvent {
	public String message = "";

	public LogEvent() {
	}
}
