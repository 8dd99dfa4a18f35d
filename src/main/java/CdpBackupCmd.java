/*
 * Runs a CDP backup for one backup set. runBackup builds a StartStop record with the current time
 * as start, -1 as stop and cleanup off, and logs those same values. It then hands the record and
 * the destination to a CdpOutputHandler, which writes backup output back into this command's log
 * through writeLog.
 */
import com.ixdaria.obc.core.action.cloud.RunCDPCmd;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupSetProfile;
import com.ixdaria.obx.cxp.cloud.AbstractSchedule;
import com.alrero.lotus.BackupRunner;

import java.text.MessageFormat;
import java.util.ArrayList;

final class CdpBackupCmd extends RunCDPCmd {
    public CdpBackupCmd(cbs cbsProcess, String cbHome) {
        super(cbHome);
    }

    protected final void runBackup(ProjectInfo info, BackupSetProfile profile, String backupSchedule, ArrayList sourceList, String destination, long cdpMaxFileTime) {
        // The handler keeps this command so that its output callbacks write to the same log.
        BackupRunner outputHandler = new CdpOutputHandler(this, info, profile, null);

        String backupSetId = profile.getID();
        String backupSetName = profile.getName();
        long startTime = System.currentTimeMillis();
        long endTime = -1L;
        String backupType = "CDP";
        AbstractSchedule.StartStop startStop = new AbstractSchedule.StartStop(backupSetId, backupSetName, startTime, endTime, backupSchedule, backupType, false, cdpMaxFileTime);

        // The array mirrors the StartStop arguments in the same order, so the log shows exactly
        // what is passed; doubled single quotes in the pattern print as one quote under
        // MessageFormat.
        Object[] objs = {backupSetId, backupSetName, Long.toString(startTime), Long.toString(endTime), backupSchedule, backupType, Boolean.toString(false), Long.toString(cdpMaxFileTime)};
        String msg = MessageFormat.format("[info] [cbs.RunCDPCmd.runBackup] Running CDP backup (sBackupSetID=''{0}'', sBackupSetName=''{1}'', lStart=''{2}'', lStop=''{3}'', sBackupJob=''{4}'', sBackupType=''{5}'', bIsCleanupEnabled=''{6}'', lCdpMaxFileTime=''{7}'') ...",
                objs);
        log(msg);

        outputHandler.execute(startStop, destination);
    }

    // gives the output handler access to the inherited log method
    static void writeLog(CdpBackupCmd command, String msg) {
        command.log(msg);
    }
}
