/*
 * Lists entries by passing hasNext, next and remove straight to the given iterator. Of the
 * constructor's arguments, only that iterator is kept.
 */
package com.ixdaria.obc.core.profile;

import com.ixdaria.afc.bfs.FileListing;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.GeneralEvent;
import com.ixdaria.obc.core.ProjectInfo;
import com.alrero.lotus.CloudDatabase;

import java.util.Iterator;

/**
 * Walks index entries of one tree of a set's CloudDatabase for the profile's file views.
 */
public class ProfileFileListing implements FileListing {
    private final Iterator entries;

    /**
     * Callers must still pass every argument, but the order and content of the listing come only
     * from entries.
     */
    public ProfileFileListing(String cloudKey, String cloudId, String tree, boolean recursive, GeneralEvent e,
                              CloudDatabase db, Iterator entries, String path, ProjectInfo info, Object settings,
                              Object stats, BackupSetEvent task) {
        this.entries = entries;
    }

    public boolean hasNext() { return entries.hasNext(); }
    public Object next() { return entries.next(); }
    public void remove() { entries.remove(); }
}
