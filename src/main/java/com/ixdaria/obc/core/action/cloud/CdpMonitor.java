/*
 * Watches the CDP source folders and reports each file change to the owning RunCDPCmd. watch()
 * registers a folder tree, or a lone file's parent folder, with one WatchService. run() blocks for
 * event keys, turns each event into a "create", "delete" or "modify" change with priority 0, and
 * registers newly created folders. close() ends the loop. RunCDPCmd.init calls watch() for every
 * source before start().
 */
package com.ixdaria.obc.core.action.cloud;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Watches the CDP sources (folders with their subfolders, or single files) and hands each create,
 * modify or delete to the CDP command.
 */
public final class CdpMonitor extends Thread {
    private final RunCDPCmd command;
    private final WatchService watcher;
    /**
     * Maps each WatchKey to the folder it was registered for, since an event's context is only a
     * name relative to that folder.
     */
    private final HashMap folders = new HashMap();

    CdpMonitor(RunCDPCmd command) throws IOException {
        super(RunCDPCmd.threadGroup, "CDP.Monitor");
        setDaemon(true);
        this.command = command;
        this.watcher = FileSystems.getDefault().newWatchService();
    }

    /**
     * Watches a folder and its subfolders, or the folder holding a file. A new folder is handed on
     * as one change; the backup takes the files in it.
     */
    void watch(File source) throws IOException {
        // For a single file, changes to its siblings are reported too; addChangeInfo keeps only
        // paths a set selects.
        if (!source.isDirectory()) {
            File parent = source.getAbsoluteFile().getParentFile();
            if (parent != null && parent.isDirectory()) {
                register(parent);
            }
            return;
        }
        register(source);
        File[] children = source.listFiles();
        // listFiles gives null for an unreadable folder, and the loop then walks no children.
        for (int i = 0; children != null && i < children.length; i++) {
            if (children[i].isDirectory()) {
                watch(children[i]);
            }
        }
    }

    private void register(File folder) throws IOException {
        Path path = folder.toPath();
        this.folders.put(path.register(this.watcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE), path);
    }

    /** Ends the watching. */
    void close() {
        try {
            this.watcher.close();
        } catch (IOException e) {
        }
    }

    public void run() {
        try {
            while (true) {
                // take() blocks until a key is signalled; after close() it throws
                // ClosedWatchServiceException, which ends the loop quietly.
                WatchKey key = this.watcher.take();
                Path folder = (Path) this.folders.get(key);
                for (Iterator it = key.pollEvents().iterator(); it.hasNext(); ) {
                    WatchEvent event = (WatchEvent) it.next();
                    WatchEvent.Kind kind = event.kind();
                    // An OVERFLOW event means events were dropped; it names no file, so nothing is
                    // reported for it.
                    if (folder == null || kind == StandardWatchEventKinds.OVERFLOW) {
                        continue;
                    }
                    File file = folder.resolve((Path) event.context()).toFile();
                    // ENTRY_MODIFY is the only remaining kind, so any other event becomes
                    // "modify".
                    String opCode = kind == StandardWatchEventKinds.ENTRY_CREATE ? "create" : kind == StandardWatchEventKinds.ENTRY_DELETE ? "delete" : "modify";
                    this.command.addChangeInfo(opCode, file.getPath(), (byte) 0);
                    if (kind == StandardWatchEventKinds.ENTRY_CREATE && file.isDirectory()) {
                        watch(file);
                    }
                }
                // Without reset() the key would queue no further events for this folder.
                key.reset();
            }
        } catch (ClosedWatchServiceException e) {
        } catch (InterruptedException e) {
        } catch (IOException e) {
            this.command.log(new StringBuffer("[error] [CdpMonitor.run] ").append(e).toString());
        }
    }
}
