/*
 * Routes every abort or cancel notification, with or without an event, to the static
 * LotusNotesBackup.aborted flag, which the backup methods poll to stop early.
 */
package com.alrero.lotus;

import com.ixdaria.afc.event.BackupEvent;
import com.ixdaria.afc.event.BackupSetAdapter;

final class LotusAbortListener extends BackupSetAdapter
{

    LotusAbortListener(LotusNotesBackup backup)
    {
    }

    public final void onAbortEvent(BackupEvent event)
    {
        LotusNotesBackup.aborted = true;
    }

    public final void onAbort()
    {
        LotusNotesBackup.aborted = true;
    }

    public final void onCancelEvent(BackupEvent event)
    {
        LotusNotesBackup.aborted = true;
    }

    public final void onCancel()
    {
        LotusNotesBackup.aborted = true;
    }
}
