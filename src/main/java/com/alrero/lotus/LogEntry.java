package com.alrero.lotus;

/**
 * One backup-log record (level, text, operation code, server entry) that a task builds; the task
 * reports the text itself through the run's event, so the record keeps nothing.
 */
public class LogEntry {
	public LogEntry(String level, String message, String opCode, boolean server) {
	}
}
