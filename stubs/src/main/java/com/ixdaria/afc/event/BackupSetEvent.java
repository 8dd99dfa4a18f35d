// Stand-in for the maker's backup event library: the event hub of one backup set run; each fire
// method calls the matching callback of every registered listener, in registration order.
package com.ixdaria.afc.event;

import com.ixdaria.afc.bfs.BackupFile;

import java.util.ArrayList;
import java.util.Iterator;

public class BackupSetEvent {
	private final ArrayList listeners = new ArrayList();
	private final ArrayList adapters = new ArrayList();

	public BackupSetEvent() {
	}

	public synchronized void addListener(BackupSetListener l) {
		listeners.add(l);
	}

	public synchronized void removeListener(BackupSetListener l) {
		listeners.remove(l);
	}

	/** Registers per-file callbacks (started, completed, failed, ...). */
	public synchronized void addListener(BackupEventAdapter a) {
		adapters.add(a);
	}

	public synchronized void removeListener(BackupEventAdapter a) {
		adapters.remove(a);
	}

	private synchronized Iterator each(boolean adapter) {
		return new ArrayList(adapter ? adapters : listeners).iterator();
	}

	public void fireAbortEvent(BackupEvent e) {
		for (Iterator i = each(false); i.hasNext();) {
			BackupSetListener l = (BackupSetListener) i.next();
			l.onAbortEvent(e);
			l.onAbort();
		}
	}

	public void fireCancelEvent(BackupEvent e) {
		for (Iterator i = each(false); i.hasNext();) {
			BackupSetListener l = (BackupSetListener) i.next();
			l.onCancelEvent(e);
			l.onCancel();
		}
	}

	public void fireLogInfoEvent(String msg) {
		for (Iterator i = each(false); i.hasNext();) ((BackupSetListener) i.next()).onLogInfo(msg);
	}

	public void fireLogErrorEvent(String msg) {
		for (Iterator i = each(false); i.hasNext();) ((BackupSetListener) i.next()).onLogError(msg);
	}

	public void fireLogLocalInfoEvent(String msg) {
		for (Iterator i = each(false); i.hasNext();) ((BackupSetListener) i.next()).onLogLocal(msg, false);
	}

	public void fireLogLocalErrorEvent(String msg) {
		for (Iterator i = each(false); i.hasNext();) ((BackupSetListener) i.next()).onLogLocal(msg, true);
	}

	/** The server's copy of the log is kept with the local one. */
	public void fireLogServerInfoEvent(String msg) {
		fireLogLocalInfoEvent(msg);
	}

	public void fireLogBackupEvent(LogEvent e) {
		for (Iterator i = each(false); i.hasNext();) ((BackupSetListener) i.next()).onLogBackup(e);
	}

	public void fireLogUploadEvent(UploadEvent e) {
		for (Iterator i = each(false); i.hasNext();) ((BackupSetListener) i.next()).onLogUpload(e);
	}

	public void fireQuotaExceededEvent(String reply) {
		for (Iterator i = each(false); i.hasNext();) ((BackupSetListener) i.next()).onQuotaExceeded(reply);
	}

	public void fireInterruptedByQuotaEvent(String msg) {
		for (Iterator i = each(false); i.hasNext();) ((BackupSetListener) i.next()).onInterruptedByQuota(msg);
	}

	/** An entry's local record changed (content, checksum or header sent): fileCompleted. */
	public void fireUpdateLocalEvent(BackupFile f) {
		fireFileCompleted(toEvent(f, "upd", ""));
	}

	public void fireUpdateHeaderLocalEvent(BackupFile f) {
		fireUpdateLocalEvent(f);
	}

	public void fireSetLocalProcessEvent(LocalProcessEvent e) {
		for (Iterator i = each(true); i.hasNext();) ((BackupEventAdapter) i.next()).progressed();
	}

	public void fireFileCompleted(BackupEvent e) {
		for (Iterator i = each(true); i.hasNext();) ((BackupEventAdapter) i.next()).fileCompleted(e);
	}

	public void fireFileFailed(BackupEvent e) {
		for (Iterator i = each(false); i.hasNext();) ((BackupSetListener) i.next()).onFileFailed(e);
		for (Iterator i = each(true); i.hasNext();) ((BackupEventAdapter) i.next()).fileFailed(e);
	}

	public static BackupEvent toEvent(BackupFile f, String opCode, String message) {
		BackupEvent e = new BackupEvent();
		e.path = f.getFullPath();
		e.opCode = opCode;
		e.message = message;
		return e;
	}
}
