// Stand-in for the maker's event library: one backup-log record; message and text are the same line.
package com.ixdaria.afc.event;

public class LogEvent {
	public String message = "", text = "";

	public LogEvent() {
	}
}
