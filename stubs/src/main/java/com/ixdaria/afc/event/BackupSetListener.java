// Stand-in for the maker's backup event library: what a backup set run reports to its listeners.
package com.ixdaria.afc.event;

public interface BackupSetListener {
	void onAbortEvent(BackupEvent e);
	void onAbort();
	void onCancelEvent(BackupEvent e);
	void onCancel();
	/** A line for the backup log (client view). */
	void onLogInfo(String msg);
	void onLogError(String msg);
	/** A line for the local or server copy of the log. */
	void onLogLocal(String msg, boolean error);
	void onLogBackup(LogEvent e);
	/** One entry being sent: its operation, label and path. */
	void onLogUpload(UploadEvent e);
	void onFileFailed(BackupEvent e);
	void onQuotaExceeded(String reply);
	void onInterruptedByQuota(String msg);
}
