package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.cloud.CloudStorage;
import com.ixdaria.afc.event.BackupEvent;
import com.ixdaria.afc.event.BackupSetAdapter;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.DateFormatter;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSetProfile;
import com.ixdaria.obx.cxp.cloud.Filter;
import com.alrero.lotus.CloudDatabase;
import com.alrero.lotus.LocalUpdateTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

/**
 * One backup run of a file set to one destination: compares each selected source file with the
 * destination's index and runs one task per changed file: new content, changed content, a header,
 * permission or property change. An unchanged file is not sent again. On a backup server the
 * content of a new or changed file goes through UpdateFileTask.
 */
public class BackupSet2 {
    ObcRes messages = ObcRes.INSTANCE;
    final BackupSetProfile profile;
    final BackupFileSet fileSet;
    final BackupSetEvent event;
    /** The run's job id, "yyyy-MM-dd-HH-mm-ss"; a child set shares its parent's. */
    final String jobId;
    final Progress progress;
    final TaskQueue taskQueue = new TaskQueue();
    final FileCacheHandler fileCache = new FileCacheHandler();
    final CloudDatabase db;
    private final CloudStorage cloud;
    private final ArrayList tasks = new ArrayList();
    /** Files already scanned, so overlapping sources send a file once. */
    private final HashSet scanned = new HashSet();
    private volatile boolean stopped;

    public BackupSet2(ProjectInfo info, BackupSetProfile profile, BackupFileSet fileSet, BackupSetEvent event,
                      BackupSet2 parent) {
        this.profile = profile;
        this.fileSet = fileSet;
        this.event = event;
        this.jobId = parent != null ? parent.jobId : DateFormatter.format(new Date(), "yyyy-MM-dd-HH-mm-ss");
        this.progress = new Progress(event);
        CloudRemoteBDB bdb = (CloudRemoteBDB) fileSet;
        this.db = bdb.getCloudDatabase();
        this.cloud = bdb.getDest2Cloud().getCloud(0);
    }

    public String getJobId() {
        return jobId;
    }

    /** The index tree the permission changes apply to. */
    static Object getPermissionFiles() {
        return "Current";
    }

    Object getPropertyFiles() {
        return "Current";
    }

    Object getUpdatedFiles() {
        return "Current";
    }

    /**
     * Scans the sources, then runs the tasks in scan order. A full destination or an abort stops
     * the run: the remaining tasks are cancelled.
     */
    public void backup() {
        fileSet.listener = new IndexEventListener(this);
        fileSet.eventSource.addListener(fileSet.listener);
        BackupSetAdapter stopper = new BackupSetAdapter() {
            public void onQuotaExceeded(String reply) { stop(); }
            public void onAbortEvent(BackupEvent e) { stop(); }
            public void onCancelEvent(BackupEvent e) { stop(); }
        };
        event.addListener(stopper);
        try {
            for (Iterator i = getSources().iterator(); i.hasNext();) scan(new File((String) i.next()), true);
            for (int i = 0; i < tasks.size(); i++) {
                BackupFileTaskBase t = (BackupFileTaskBase) tasks.get(i);
                t.cancelled |= stopped;
                t.run();
            }
            processEvent();
        } finally {
            event.removeListener(stopper);
        }
    }

    private void stop() {
        stopped = true;
        fileSet.interrupt();
    }

    /** The paths to scan: the set's selected sources and the top folders of its filters. */
    protected ArrayList getSources() {
        ArrayList list = new ArrayList(profile.getSelectedPaths());
        for (Iterator i = profile.getFilters().iterator(); i.hasNext();) list.add(((Filter) i.next()).getTop());
        return list;
    }

    /** A file is backed up when it is selected or a filter matches it. */
    protected boolean isIncluded(String path) {
        return profile.isSelected(path) || Filter.isMatched(profile.getFilters(), path);
    }

    /** A folder is walked when it or something beneath it is selected, or a filter matches it. */
    protected boolean isDescended(String path) {
        return isIncluded(path) || profile.containsSelected(path);
    }

    /** The path a source file is kept under in the index and on the destination. */
    protected String toFullPath(String path) {
        return path;
    }

    /** Whether the sources are fresh copies whose times say nothing, so content is compared by checksum. */
    protected boolean isDatabaseOrCopy() {
        return false;
    }

    private void scan(File f, boolean top) {
        String path = f.getAbsolutePath();
        if (f.isDirectory()) {
            if (!isDescended(path)) return;
            String[] names = f.list();
            if (names == null) return;
            Arrays.sort(names);
            for (int i = 0; i < names.length; i++) scan(new File(f, names[i]), false);
        } else if (f.isFile() && isIncluded(path) && scanned.add(path)) {
            try {
                compare(new BackupFileLocal(f, toFullPath(path)));
            } catch (FileNotFoundException e) {
                event.fireLogInfoEvent(messages.getMessage("BS_FILE_REMOVED_AFTER_BACKUP_STARTED", path));
            } catch (IOException e) {
                event.fireLogErrorEvent(messages.getMessage("BS_EXTRA_LOCAL_PROCESS_UPDATED_FILE_ERROR", path,
                                                            ExceptionUtil.describe(e)));
            }
        } else if (top && !f.exists()) {
            event.fireLogInfoEvent(messages.getMessage("BS_FILE_REMOVED_AFTER_BACKUP_STARTED", path));
        }
    }

    /** Queues the tasks the differences between the file and its current index entry call for. */
    private void compare(BackupFileLocal f) throws IOException {
        progress.add(f);
        BackupFile old = db.getFile("Current", f.getFullPath());
        if (old == null) {
            tasks.add(fileSet.server != null ? serverTask(f)
                      : new CloudNewFileTask(this, f, cloud, null, fileSet, taskQueue));
            return;
        }
        boolean timeChanged = !f.getLastModified().equals(old.getLastModified());
        if (f.getFileSize() != old.getFileSize()
            || (timeChanged || isDatabaseOrCopy()) && !CloudDatabase.checksum(f.getFile()).equals(old.getMd5())) {
            String base = fileSet.rootDir.getPath();
            tasks.add(fileSet.server != null ? serverTask(f)
                      : profile.isFileCacheEnabled()
                      ? new CloudUpdateFileCacheTask(this, f, base, cloud, null, null, null)
                      : new CloudUpdateFileTask(this, f, base, cloud, null, null, null));
            return;
        }
        if (timeChanged) tasks.add(new UpdatePropertiesTask(this, f, null, null, null));
        // A server's file list carries no permission (""), so there is nothing to compare with.
        if (!"".equals(old.getFilePermission()) && !f.getFilePermission().equals(old.getFilePermission())) {
            tasks.add(new UpdatePermissionTask(this, f, null, null, null));
        }
        if (!f.getDisplayName().equals(old.getDisplayName())) {
            tasks.add(new CloudUpdateHeaderTask(this, f, cloud, null, null, null));
        }
    }

    /** The backup server's task for a file's content; UpdateFileTask takes the checksum file the file has. */
    private Runnable serverTask(BackupFileLocal f) throws IOException {
        UpdateFileTask t = new UpdateFileTask(this, f, null, jobId, null, null, null);
        t.prepareTask();
        return t;
    }

    /** Applies the index updates the tasks have queued so far, on a backup server to its entries too. */
    void processEvent() {
        for (LocalUpdateTask t; (t = taskQueue.dequeue()) != null;) {
            try {
                BackupFile f = t.applyTo(db);
                if (f != null && fileSet.server != null) {
                    fileSet.server.store(profile.getCloudId(), "Current", f.getFullPath(), "", null,
                                         new String[] {"R", f.getLastModified()});
                }
            } catch (IOException e) {
                event.fireLogErrorEvent(ExceptionUtil.describe(e));
            }
        }
    }

    /** Counts of the run's files; a finished or failed file is reported on the run's event. */
    static final class Progress {
        private final BackupSetEvent event;
        private long processed, total, processedBytes, totalBytes;

        Progress(BackupSetEvent event) {
            this.event = event;
        }

        synchronized void add(BackupFileLocal f) {
            total++;
            totalBytes += f.getFileSize();
        }

        synchronized long getProcessedCount() { return processed; }
        synchronized long getTotalCount() { return total; }
        synchronized long getProcessedBytes(boolean compressed) { return processedBytes; }
        synchronized long getTotalBytes() { return totalBytes; }

        void setFileDone(BackupFileLocal f) {
            synchronized (this) {
                processed++;
                processedBytes += f.getFileSize();
            }
            event.fireFileCompleted(BackupSetEvent.toEvent(f, "done", ""));
        }

        void setFileResult(BackupFileLocal f, boolean ok) {
            if (ok) setFileDone(f);
            else event.fireFileFailed(BackupSetEvent.toEvent(f, "err", ""));
        }
    }
}
