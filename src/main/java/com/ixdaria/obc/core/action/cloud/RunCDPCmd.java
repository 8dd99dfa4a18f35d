package com.ixdaria.obc.core.action.cloud;

import com.alrero.lotus.BackupExpt;
import com.ixdaria.afc.util.DateFormatter;
import com.ixdaria.afc.util.WaitLock;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupSetProfile;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import org.xml.sax.SAXException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Continuous data protection: collects the changes to the sources of the backup sets with CDP on
 * and, once a set's CDP interval has passed since its first change, backs the changed paths up to
 * each of its destinations.
 */
public abstract class RunCDPCmd implements Runnable {
    /** Schedule name of the CDP backups. */
    static final String CDP_SCHEDULE = "CDP";
    protected static ThreadGroup threadGroup = new ThreadGroup("CDP");

    protected CdpCmdExecutor cmdExecutor = new CdpCmdExecutor();
    protected CdpMonitor cdpMonitor;
    private final String cbHome;
    private final WaitLock waiter = new WaitLock();
    private volatile boolean stopped = false;
    private boolean initialized = false;
    /** One ChangeSet per backup set with CDP on. */
    private ArrayList changeSets = new ArrayList();

    /** The changes to one backup set that wait for its next CDP backup. */
    private static final class ChangeSet {
        final ProjectInfo info;
        final BackupSetProfile profile;
        ArrayList paths = new ArrayList();
        long firstChange;
        long lastChange;

        ChangeSet(ProjectInfo info, BackupSetProfile profile) {
            this.info = info;
            this.profile = profile;
        }
    }

    protected RunCDPCmd(String cbHome) {
        this.cbHome = cbHome;
    }

    /** Runs one CDP backup of the changed paths of a backup set to one destination. */
    protected abstract void runBackup(ProjectInfo info, BackupSetProfile profile, String backupSchedule, ArrayList sourceList, String destination, long cdpMaxFileTime) throws BackupExpt;

    /**
     * Finds the backup sets with CDP on in each data home listed in the install folder and starts
     * watching their selected sources.
     */
    protected void init() throws IOException, SAXException {
        this.initialized = true;
        ArrayList found = new ArrayList();
        ArrayList homes = ProjectInfo.readHomeEntries(new File(this.cbHome));
        for (int i = 0; i < homes.size(); i++) {
            ProjectInfo info = new ProjectInfo(this.cbHome, (String) homes.get(i), true);
            ArrayList bsets = info.getProfileManager().getBackupSets();
            for (int j = 0; j < bsets.size(); j++) {
                BackupSetProfile profile = (BackupSetProfile) bsets.get(j);
                if (profile.isCdpEnabled()) {
                    found.add(new ChangeSet(info, profile));
                }
            }
        }
        synchronized (this) {
            this.changeSets = found;
        }
        CdpMonitor monitor = new CdpMonitor(this);
        for (int i = 0; i < found.size(); i++) {
            BackupSetProfile profile = ((ChangeSet) found.get(i)).profile;
            ArrayList sources = profile.getSelectedPaths();
            for (int j = 0; j < sources.size(); j++) {
                monitor.watch(new File((String) sources.get(j)));
            }
            log(new StringBuffer("[info] [RunCDPCmd.init] Watching backup set ").append(profile.getNameAndId()).toString());
        }
        this.cdpMonitor = monitor;
        monitor.start();
    }

    /** Ends the watching of the given monitor. */
    protected void stopCDP(CdpMonitor monitor) {
        if (monitor != null) {
            monitor.close();
        }
    }

    /** Appends a line to the CDP log, log/cdp.log under the install folder. */
    protected synchronized void log(String msg) {
        File logFile = new File(this.cbHome, new StringBuffer("log").append(File.separator).append("cdp.log").toString());
        logFile.getParentFile().mkdirs();
        try {
            FileWriter out = new FileWriter(logFile, true);
            try {
                out.write(new StringBuffer(DateFormatter.getTimestamp()).append(msg).append(System.getProperty("line.separator")).toString());
            } finally {
                out.close();
            }
        } catch (IOException e) {
            System.err.println(msg);
        }
    }

    /** Ends the run loop and the watching. */
    public void stop() {
        this.stopped = true;
        this.waiter.wakeUp();
        stopCDP(this.cdpMonitor);
    }

    /** Records a change to a path for each watched backup set that selects it. */
    public synchronized void addChangeInfo(String opCode, String path, byte priority) {
        long now = System.currentTimeMillis();
        for (int i = 0; i < this.changeSets.size(); i++) {
            ChangeSet set = (ChangeSet) this.changeSets.get(i);
            if (!set.profile.isSelected(path)) {
                continue;
            }
            if (set.paths.isEmpty()) {
                set.firstChange = now;
            }
            if (!set.paths.contains(path)) {
                set.paths.add(path);
            }
            set.lastChange = now;
        }
    }

    /**
     * Until stop(), runs a CDP backup of each backup set whose CDP interval has passed since its
     * first recorded change, once per destination of the set.
     */
    public void run() {
        if (!this.initialized) {
            try {
                init();
            } catch (Throwable t) {
                log(new StringBuffer("[error] [RunCDPCmd.init] ").append(t).toString());
            }
        }
        while (!this.stopped) {
            long sleep = 1000L;
            ArrayList due = new ArrayList();
            synchronized (this) {
                long now = System.currentTimeMillis();
                for (int i = 0; i < this.changeSets.size(); i++) {
                    ChangeSet set = (ChangeSet) this.changeSets.get(i);
                    if (set.paths.isEmpty()) {
                        continue;
                    }
                    long left = set.firstChange + set.profile.getCdpInterval() - now;
                    if (left > 0) {
                        sleep = Math.min(sleep, left);
                        continue;
                    }
                    ChangeSet batch = new ChangeSet(set.info, set.profile);
                    batch.paths = set.paths;
                    batch.lastChange = set.lastChange;
                    due.add(batch);
                    set.paths = new ArrayList();
                }
            }
            for (int i = 0; i < due.size(); i++) {
                backup((ChangeSet) due.get(i));
            }
            if (due.isEmpty()) {
                this.waiter.sleep(sleep);
            }
        }
    }

    private void backup(ChangeSet batch) {
        ArrayList destinations = batch.profile.getDestinationSettings().getDestinations();
        for (int i = 0; i < destinations.size() && !this.stopped; i++) {
            String destinationId = ((AbstractDestination) destinations.get(i)).getId();
            try {
                runBackup(batch.info, batch.profile, CDP_SCHEDULE, batch.paths, destinationId, batch.lastChange);
            } catch (Throwable t) {
                log(new StringBuffer("[error] [RunCDPCmd.runBackup] ").append(batch.profile.getNameAndId()).append(": ").append(t).toString());
            }
        }
    }
}
