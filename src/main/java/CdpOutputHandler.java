/*
 * Turns BackupRunner callbacks into log lines for a CdpBackupCmd. Stream output gets an info or
 * error stream prefix. Per-file info and error events become the formatted inherited logTag, an
 * optional bracketed code and the path. Every line is written through CdpBackupCmd.writeLog.
 */
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupSetProfile;
import com.alrero.lotus.BackupRunner;

final class CdpOutputHandler extends BackupRunner {
    private final CdpBackupCmd cdpCommand;

    CdpOutputHandler(CdpBackupCmd command, ProjectInfo info, BackupSetProfile profile, BackupSetEvent bse) {
        super(info, profile, null);

        this.cdpCommand = command;
    }

    protected final void onOutput(String msg, BackupSetEvent bse) {
        // A null line is dropped; without this check StringBuffer would append the text "null".
        if (msg == null) {
            return;
        }
        String formattedMsg = new StringBuffer("[info][CB.OutputStream] ").append(msg).toString();
        CdpBackupCmd.writeLog(this.cdpCommand, formattedMsg);
    }

    protected final void onErrorOutput(String msg, BackupSetEvent bse) {
        if (msg == null) {
            return;
        }
        String formattedMsg = new StringBuffer("[error][CB.ErrorStream] ").append(msg).toString();
        CdpBackupCmd.writeLog(this.cdpCommand, formattedMsg);
    }

    protected final void onInfo(String pathName, String sOpCode, String msg) {
        // An empty msg gives no brackets and a null msg gives "[null]"; for example msg "E1" and
        // path "C:\a.txt" give the formatted logTag, a space, "[E1]", a space and "C:\a.txt".
        String codeTag = "".equals(msg) ? "" : new StringBuffer("[").append(msg).append("]").toString();
        msg = new StringBuffer().append(formatTag(logTag))
                .append(" ")
                .append(codeTag)
                .append(" ")
                .append(pathName).toString();

        CdpBackupCmd.writeLog(this.cdpCommand, new StringBuffer("[info]").append(msg).toString());
    }

    protected final void onError(String pathName, String sOpCode, String msg) {
        // Built the same way as in onInfo; only the "[error]" prefix below differs.
        String codeTag = "".equals(msg) ? "" : new StringBuffer("[").append(msg).append("]").toString();
        msg = new StringBuffer().append(formatTag(logTag))
                .append(" ")
                .append(codeTag)
                .append(" ")
                .append(pathName).toString();

        CdpBackupCmd.writeLog(this.cdpCommand, new StringBuffer("[error]").append(msg).toString());
    }
}
