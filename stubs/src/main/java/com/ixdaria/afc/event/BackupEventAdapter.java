// Stand-in for the maker's backup event library: the per-file and whole-job callbacks, all empty.
package com.ixdaria.afc.event;

public class BackupEventAdapter {
	public void fileStarted(BackupEvent e) {}
	public void started() {}
	public void fileProgressed(BackupEvent e) {}
	public void progressed() {}
	public void fileCompleted(BackupEvent e) {}
	public void completed() {}
	public void paused() {}
	public void resumed() {}
	public void fileFailed(BackupEvent e) {}
	public void failed() {}
	public void fileSkipped(BackupEvent e) {}
	public void skipped() {}
	public void stopped() {}
}
