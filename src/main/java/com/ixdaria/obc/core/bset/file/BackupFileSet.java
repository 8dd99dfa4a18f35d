package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.BackupFileEntry;
import com.ixdaria.afc.bfs.BackupFileKey;
import com.ixdaria.afc.cloud.CloudException;
import com.ixdaria.afc.db.bdb.BlockDB;
import com.ixdaria.afc.event.BackupEventAdapter;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.DebugLog;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupSetProfile;
import com.ixdaria.obx.cxp.BackupServer;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * The backed-up files of one set on one destination, answered from the set's backup index.
 * execute() makes the index ready: it fetches the destination's copy into the set's folder, opens it
 * and checks it. For a backup-server destination the index is the server's file list.
 */
public abstract class BackupFileSet {
    ObcRes messages = ObcRes.INSTANCE;
    /** The data home the set belongs to. */
    ProjectInfo profile;
    BackupSetProfile backupSet;
    BackupSetEvent task;
    /** Where the index listener of the running backup set is registered, and the listener. */
    BackupSetEvent eventSource;
    BackupEventAdapter listener;
    File indexDir, rootDir;
    Object settings, stats;
    volatile boolean interrupted;
    /** The backup server the set's files go to; null for a storage destination. */
    BackupServer server;

    /**
     * rootPath is the set's local folder; the data home comes from the set's profile. bsId, the
     * folder for temporary files, goes to the storages.
     */
    BackupFileSet(BackupSetProfile bsp, String bsId, BackupSetEvent task, String type, String rootPath)
            throws CloudException {
        this.backupSet = bsp;
        this.task = task;
        this.eventSource = task;
        this.rootDir = new File(rootPath);
        try {
            this.profile = new ProjectInfo(bsp.getHome(), bsp.getHome(), true);
        } catch (Exception e) {
            throw new CloudException(e.getMessage(), e);
        }
    }

    public static boolean isDebug() {
        return DebugLog.enabled;
    }

    public void execute() throws IOException, InterruptedException, IndexException {
        try {
            downloadIndexFiles();
        } catch (CloudException e) {
            throw new IOException(e.getMessage(), e);
        }
        AbstractDestination d = getDestination();
        if ("SERVER".equals(d.getType())) loadFileList(new BackupServer(new File(d.getFolder())));
        openCloudDb();
        rebuild();
    }

    /**
     * Replaces the index with the server's file list, parsed by FileTreeHandler into "Current"; an
     * ERROR in the list fails the load.
     */
    private void loadFileList(BackupServer s) throws IOException {
        server = s;
        new File(indexDir, "index.bdb").delete();
        BlockDB db = new BlockDB(null, indexDir, "index", BackupFileKey.class, BackupFile.class, true, true, "rw", 128,
                                 16, (short) 0, 12, (byte) 0, 2, 1);
        InputStream in = s.getFileList(backupSet.getCloudId());
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(in, new FileTreeHandler(this, db));
        } catch (SAXException e) {
            throw new IOException(e.getMessage(), e);
        } catch (ParserConfigurationException e) {
            throw new IOException(e.getMessage(), e);
        } finally {
            in.close();
        }
        db.close();
    }

    public abstract AbstractDestination getDestination();

    protected abstract void downloadIndexFiles() throws CloudException, InterruptedException;

    protected abstract void openCloudDb() throws IOException;

    protected abstract void rebuild() throws IndexException;

    public abstract BackupFileEntry getFile(String path);

    /** Commits the index and mirrors it, the profile and the logs to the destination. */
    public abstract void finish();

    public abstract void close(boolean commit);

    /** Stops the run: the remaining files are skipped and the set's logs are not synced. */
    public void interrupt() {
        interrupted = true;
    }

    /** A folder of the server's file list; the index keeps it as an entry, so nothing else is kept. */
    void registerDirectory(String path) {
    }

    /** An entry of the server's file list; the index keeps it, so nothing else is kept. */
    void registerPath(String path) {
    }
}
