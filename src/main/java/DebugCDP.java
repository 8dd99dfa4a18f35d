/*
 * Runs CDP in the foreground for debugging. main checks the CB home given in args[0], loads its
 * configuration, then runs this command on a daemon thread and waits for it. runBackup executes
 * each CDP backup as a CloudBackupSetCmd through the inherited cmdExecutor.
 */
import com.ixdaria.afc.microsoft.MSExchangeExpt;
import com.ixdaria.afc.microsoft.MSVMExpt;
import com.ixdaria.afc.microsoft.SQLServerExpt;
import com.ixdaria.afc.microsoft.SystemStateExpt;
import com.ixdaria.obc.core.HomeConfig;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.action.cloud.CloudBackupSetCmd;
import com.ixdaria.obc.core.action.cloud.RunCDPCmd;
import com.ixdaria.obc.core.bset.file.FileBackupSet;
import com.ixdaria.obc.core.profile.BackupSetProfile;
import com.alrero.lotus.BackupExpt;

import java.io.File;
import java.util.ArrayList;

public class DebugCDP extends RunCDPCmd {
	public DebugCDP(String cbHome) {
		super(cbHome);
	}

	protected final void runBackup(ProjectInfo info, BackupSetProfile profile, String backupSchedule, ArrayList sourceList, String destination, long cdpMaxFileTime) throws MSExchangeExpt, MSVMExpt, SQLServerExpt.SQLServerNotInstalled, SQLServerExpt.UnableToLoadLibrary, SQLServerExpt.VersionMismatch, SystemStateExpt.SystemStateNotAvailable, BackupExpt {
		FileBackupSet bsetFile = profile.openFileBackupSet();
		// The file backup set is closed in finally even if the command throws; the task name
		// carries the backup set ID, for example "CloudBackupSetCmd-42" for ID 42.
		try {
			CloudBackupSetCmd bscmd = new CloudBackupSetCmd(bsetFile, profile, backupSchedule, "CDP", sourceList, destination, false, cdpMaxFileTime, null);
			cmdExecutor.execute(bscmd, new StringBuffer("CloudBackupSetCmd-").append(profile.getID()).toString(), false);
		} finally {
			if (bsetFile != null) {
				bsetFile.close();
			}
		}
	}

	public static void main(String[] args) {
		try {
			String cbHome = args[0];

			File cbHomeFile;
			// A missing args[0] throws ArrayIndexOutOfBoundsException, which the outer catch
			// rethrows unchanged.
			if (!(cbHomeFile = new File(cbHome)).exists() || !cbHomeFile.isDirectory()) {
				String msg = new StringBuffer("[DebugCDP.main] CB_HOME '").append(cbHomeFile.getAbsolutePath()).append("' does not exist.").toString();
				throw new Exception(msg);
			}

			try {
				HomeConfig.load(new File(cbHome));
			} catch (Throwable t) {
			}

			DebugCDP debugCDP = new DebugCDP(cbHome);
			try {
				debugCDP.init();
				Thread thread;
				(thread = new Thread(threadGroup, debugCDP, "DebugCDP")).setDaemon(true);
				thread.start();
				// join keeps main waiting until the daemon CDP thread ends; finally stops the CDP
				// monitor however the run ends.
				thread.join();
			} finally {
				debugCDP.stopCDP(debugCDP.cdpMonitor);
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at each call site, so any Throwable passes without a
		// throws clause, and the return type lets callers write throw sneakyThrow(e).
		throw (T) thrown;
	}
}
