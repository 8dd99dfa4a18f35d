package com.alrero.lotus;

import com.ixdaria.afc.event.BackupEvent;
import com.ixdaria.afc.event.BackupSetAdapter;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.UploadEvent;
import com.ixdaria.afc.util.DateFormatter;
import com.ixdaria.afc.util.TextUtil;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.BackupSet2;
import com.ixdaria.obc.core.bset.file.BackupSetChangeFile;
import com.ixdaria.obc.core.bset.file.CloudRemoteBDB;
import com.ixdaria.obc.core.bset.file.FileBackupSet;
import com.ixdaria.obc.core.profile.BackupSetProfile;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.AbstractSchedule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * Runs a backup set in this process, destination by destination, and reports the run's log lines
 * through onOutput/onErrorOutput and each processed file through onInfo/onError. Each run's log also
 * goes to <data home>/<set id>/log/backup-yyyy-MM-dd.log. A Lotus Notes set first copies its
 * databases into the set's temp folder and backs up that copy.
 */
public class BackupRunner {
	ObcRes messages = ObcRes.INSTANCE;
	protected final ProjectInfo info;
	protected final BackupSetProfile profile;
	protected final BackupSetEvent event;
	/** The tag of this runner's lines: the set's name and id. */
	protected String logTag;
	/** Set when an abort or cancel is fired on the run's event: the run ends there, as failed. */
	private volatile boolean aborted;
	/** The quota error that stopped the current destination's run, else null. */
	private volatile String quotaError;

	protected BackupRunner(ProjectInfo info, BackupSetProfile profile, BackupSetEvent bse) {
		this.info = info;
		this.profile = profile;
		this.event = bse != null ? bse : new BackupSetEvent();
		this.logTag = profile.getNameAndId();
	}

	protected String formatTag(String tag) {
		return "[" + tag + "]";
	}

	/** Backs up every selected source to the destination (null or "" for every destination). */
	public void execute(AbstractSchedule.StartStop startStop, String destinationId) {
		FileBackupSet fs = profile.openFileBackupSet();
		try {
			run(fs, destinationId, null);
		} finally {
			fs.close();
		}
	}

	/** Backs up the set, or only the given source paths when sources is not null. */
	public void run(FileBackupSet fs, String destinationId, ArrayList sources) {
		final File logFile = new File(new File(fs.getDir(), "log"),
				"backup-" + DateFormatter.format(new Date(), "yyyy-MM-dd") + ".log");
		aborted = false;
		BackupSetAdapter listener = new BackupSetAdapter() {
			public void onLogInfo(String msg) {
				log(logFile, "[info] ", msg);
				onOutput(msg, event);
			}

			public void onLogError(String msg) {
				log(logFile, "[error] ", msg);
				onErrorOutput(msg, event);
			}

			public void onInterruptedByQuota(String msg) {
				quotaError = msg;
				onLogError(msg);
			}

			public void onAbortEvent(BackupEvent e) {
				aborted = true;
			}

			public void onCancelEvent(BackupEvent e) {
				aborted = true;
			}

			public void onLogUpload(UploadEvent e) {
				String label = e.label;
				// the tasks give "[label]"; the hooks add their own brackets
				if (label.startsWith("[") && label.endsWith("]")) label = label.substring(1, label.length() - 1);
				onInfo(e.path, e.opCode, label);
			}

			public void onFileFailed(BackupEvent e) {
				onError(e.path, e.opCode, e.message);
			}
		};
		event.addListener(listener);
		String lotusRoot = null;
		try {
			if ("Lotus Notes".equals(profile.getType())) {
				// the databases are copied into the set's temp folder, which is then backed up
				LotusNotesBackup lotus = new LotusNotesBackup(profile.getID(), System.currentTimeMillis(), profile, event);
				lotusRoot = lotus.getTempBackupRoot();
				TextUtil.delete(new File(lotusRoot));
				lotus.backupAll(profile, true);
				// backupAll stops at an abort but returns normally; nothing of the partial copy is sent
				if (aborted) throw new LotusBackupException(messages.getMessage("BACKUP_ABORTED"), null);
			}
			ArrayList dests = profile.getDestinationSettings().getDestinations();
			for (Iterator i = dests.iterator(); i.hasNext() && !aborted;) {
				AbstractDestination d = (AbstractDestination) i.next();
				if (destinationId == null || "".equals(destinationId) || destinationId.equals(d.getId())) {
					backup(fs.getDir(), d, sources, lotusRoot);
				}
			}
		} catch (LotusBackupException e) {
			event.fireLogErrorEvent(messages.getMessage("BACKUP_RUN_FAILED", profile.getNameAndId(), "", e.getMessage()));
		} finally {
			if (lotusRoot != null) TextUtil.delete(new File(lotusRoot));
			event.removeListener(listener);
		}
	}

	/** One destination: open its index, back up, then commit and mirror; a failure closes without commit. */
	private void backup(File dir, AbstractDestination d, ArrayList sources, String lotusRoot) {
		String name = profile.getNameAndId();
		event.fireLogInfoEvent(messages.getMessage("BACKUP_RUN_START", name, d.getName()));
		quotaError = null;
		// runs share the set's local index folder, so a scheduled and a CDP run of one process take turns
		synchronized (BackupRunner.class) {
			CloudRemoteBDB bdb = null;
			try {
				// each destination brings its own index, so no other destination's copy may stay behind
				TextUtil.delete(new File(dir, "index"));
				bdb = info.getRemoteBDB(profile, profile.getID(), dir.getPath(), event, d);
				BackupSet2 bs = lotusRoot != null ? new LotusPlainBackupSet(info, profile, bdb, event, "DATABASE", true, null, lotusRoot)
						: sources == null ? new BackupSet2(info, profile, bdb, event, null)
						: new BackupSetChangeFile(info, profile, bdb, event, sources);
				bs.backup();
				bdb.finish();
				// a run stopped by a full destination or an abort keeps in the index what it sent, but fails
				if (aborted || quotaError != null)
					throw new IOException(aborted ? messages.getMessage("BACKUP_ABORTED") : quotaError);
				new BackupStatsReader(new File(profile.getHome())).writeStat("BACKUP_STATISTICS", profile.getID(), d.getId(),
						bs.getJobId());
				event.fireLogInfoEvent(messages.getMessage("BACKUP_RUN_END", name, d.getName(), bs.getJobId()));
			} catch (Throwable t) {
				if (bdb != null) bdb.close(false);
				event.fireLogErrorEvent(messages.getMessage("BACKUP_RUN_FAILED", name, d.getName(), String.valueOf(t.getMessage())));
			}
		}
	}

	private static synchronized void log(File f, String level, String msg) {
		try {
			f.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(f, true);
			try {
				out.write((DateFormatter.getTimestamp() + level + msg + "\n").getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			System.err.println("[BackupRunner.log] " + e);
		}
	}

	protected void onOutput(String msg, BackupSetEvent bse) {
		System.out.println(msg);
	}

	protected void onErrorOutput(String msg, BackupSetEvent bse) {
		System.err.println(msg);
	}

	protected void onInfo(String path, String opCode, String msg) {
		System.out.println(formatTag(logTag) + " [" + msg + "] " + path);
	}

	protected void onError(String path, String opCode, String msg) {
		System.err.println(formatTag(logTag) + " [" + msg + "] " + path);
	}
}
