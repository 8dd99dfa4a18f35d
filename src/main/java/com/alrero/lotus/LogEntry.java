package com.alrero.lotus;

/**
 * One backup-log record: level ("info", "error"), text, operation code and whether it is a server entry.
 */
public class LogEntry {
	public final String level, message, opCode;
	public final boolean server;

	public LogEntry(String level, String message, String opCode, boolean server) {
		this.level = level;
		this.message = message;
		this.opCode = opCode;
		this.server = server;
	}
}
