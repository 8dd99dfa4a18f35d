/*
 * Passes every backup callback overridden here, both whole-job and per-file, to the owner's
 * processEvent. The event argument is dropped, so the owner learns only that some activity
 * happened, not which file or which state changed.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.BackupEvent;
import com.ixdaria.afc.event.BackupEventAdapter;

final class IndexEventListener extends BackupEventAdapter {
    private final BackupSet2 owner;

    /**
     * Package-private, so only classes in this package can create one for an owner.
     */
    IndexEventListener(BackupSet2 owner) {
        this.owner = owner;
    }

    public final void fileStarted(BackupEvent e) {
        owner.processEvent();
    }

    public final void started() {
        owner.processEvent();
    }

    public final void fileProgressed(BackupEvent e) {
        owner.processEvent();
    }

    public final void progressed() {
        owner.processEvent();
    }

    public final void fileCompleted(BackupEvent e) { owner.processEvent(); }

    public final void completed() {
        owner.processEvent();
    }

    public final void paused() {
        owner.processEvent();
    }

    public final void resumed() {
        owner.processEvent();
    }

    public final void fileFailed(BackupEvent e) {
        owner.processEvent();
    }

    public final void failed() {
        owner.processEvent();
    }

    public final void fileSkipped(BackupEvent e) {
        owner.processEvent();
    }

    public final void skipped() {
        owner.processEvent();
    }

    public final void stopped() {
        owner.processEvent();
    }
}
