// Stand-in for the maker's backup event library: a BackupSetListener with empty callbacks.
package com.ixdaria.afc.event;

public class BackupSetAdapter implements BackupSetListener {
	public void onAbortEvent(BackupEvent e) {}
	public void onAbort() {}
	public void onCancelEvent(BackupEvent e) {}
	public void onCancel() {}
	public void onLogInfo(String msg) {}
	public void onLogError(String msg) {}
	public void onLogLocal(String msg, boolean error) {}
	public void onLogBackup(LogEvent e) {}
	public void onLogUpload(UploadEvent e) {}
	public void onFileFailed(BackupEvent e) {}
	public void onQuotaExceeded(String reply) {}
	public void onInterruptedByQuota(String msg) {}
}
