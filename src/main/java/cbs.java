/*
 * Runs the cbs background service. The constructor sets up the class path, the scheduler, a CDP
 * command on Windows only, an instance lock and a rolling log, kept under the CB home or the
 * common application data folder. start returns early if another instance keeps running; otherwise
 * it starts the helper threads, the logger, the scheduler and CDP. stop shuts these down in turn.
 * RunningUpdater and StopDetector reach the waiter, the lock and the stopped flag through static
 * accessors.
 */
import com.ixdaria.afc.util.DateFormatter;
import com.ixdaria.afc.util.ShellFolderHelper;
import com.ixdaria.afc.util.TextUtil;
import com.ixdaria.afc.util.WaitLock;
import com.ixdaria.obc.core.HomeConfig;
import com.ixdaria.obc.core.ProjectInfo;
import com.alrero.lotus.ChangeInfoListener;
import com.alrero.lotus.Constants;
import com.alrero.lotus.InstanceLock;
import com.alrero.lotus.RollingLogger;
import com.alrero.lotus.Scheduler;

import java.io.File;

public class cbs extends ClassPathLoader implements ChangeInfoListener {
	private Scheduler scheduler;
	private CdpBackupCmd cdpCommand;
	/**
	 * Volatile because stop sets it and RunningUpdater reads it on another thread.
	 */
	private volatile boolean stopped;
	private RollingLogger logger;
	private static ShellFolderHelper shellFolderHelper;
	private WaitLock waiter;
	private InstanceLock instanceLock;
	private final Thread shutdownDetector;
	private final Thread stopDetector;
	private final Thread runningUpdater;
	private Thread schedulerThread;
	private Thread cdpThread;

	public cbs(String cbHome) {
		this.stopped = false;
		this.logger = null;
		this.waiter = new WaitLock();
		this.instanceLock = null;
		try {
			this.shutdownDetector = new ShutdownDetector(this, "[ShutdownDetect]");
			this.stopDetector = new StopDetector(this, "[StopDetector]");
			this.runningUpdater = new RunningUpdater(this, "[RunningUpdater]");
			try {
				HomeConfig.load(new File(cbHome));
			} catch (Throwable t) {
			}
			// Jars are added to the system loader before the Scheduler and CDP command are built.
			addToClassPath(cbHome);
			this.scheduler = new Scheduler(cbHome, null);
			this.schedulerThread = new Thread(this.scheduler, "cbs.Scheduler");
			this.schedulerThread.setDaemon(true);
			// The CDP command and its thread exist only on Windows; on other systems cdpCommand
			// and cdpThread stay null.
			if (Constants.isWindows) {
				this.cdpCommand = new CdpBackupCmd(this, cbHome);
				this.cdpThread = new Thread(this.cdpCommand, "cbs.CDP");
				this.cdpThread.setDaemon(true);
			}
			File baseDir = new File(cbHome);
			if ((shellFolderHelper = ProjectInfo.getLocationHelper()) != null) {
				// 35 is the common application data folder
				String folderPath = shellFolderHelper.getSHfolderPath((short) 35);
				// With an empty folder path, the log and lock stay under the CB home itself;
				// otherwise, for a CB home named "cb", they move to a "cb" folder inside that
				// path.
				if (!"".equals(folderPath)) {
					String cbHomeFolderName = baseDir.getName();
					baseDir = new File(
							new StringBuffer()
									.append(folderPath)
									.append(File.separator)
									.append(cbHomeFolderName)
									.toString());
				}
			}
			File logFile;
			File parent;
			if (!(parent = (logFile = new File(baseDir, new StringBuffer("log").append(File.separator).append("cbs.log").toString())).getParentFile()).exists() && !parent.mkdirs()) {
				throw new Exception(new StringBuffer("Failed to mkdirs: ").append(parent.getPath()).toString());
			}
			// The log directory is readable by all users and writable by its owner alone.
			TextUtil.setPermission(parent, "755");
			// The instance lock lives in the same base directory as the log.
			this.instanceLock = new InstanceLock(baseDir);
			this.logger = new RollingLogger(logFile, 262144L, 10, 5000L);
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	public void start() {
		if (this.instanceLock.isAnotherRunning()) {
			String msg = "Another cbs is running! Will retry in 65 seconds.";
			System.out.println(msg);
			log(msg);
			// 65 seconds is longer than the 60 seconds after which RunningUpdater refreshes the
			// running file, so a live instance has time to touch it before the recheck.
			this.waiter.sleep(65000L);
			if (this.instanceLock.isAnotherRunning()) {
				String msg2 = "This cbs will not start. Reason: Another scheduler is running.";
				System.out.println(msg2);
				log(msg2);
				return;
			}
		}
		// Stale stop and running markers are cleared before RunningUpdater marks running again and
		// before StopDetector starts polling, so an old stop request cannot end this run at once.
		this.instanceLock.clearStopRequest();
		this.instanceLock.clearRunning();
		this.runningUpdater.setDaemon(true);
		this.runningUpdater.start();
		this.stopDetector.setDaemon(true);
		this.stopDetector.start();
		Thread t;
		(t = new Thread(this.logger, "[Logger-cbs]")).setDaemon(true);
		t.start();
		log("cbs Version='1.7.2.0'");
		log(new StringBuffer("OS Name='").append(Constants.osName).append("' Version='").append(Constants.osVersion).append("'").toString());
		log(new StringBuffer("Java Vendor='").append(Constants.javaVendor).append("' Version='").append(Constants.javaVersion).append("'").toString());
		log("Starting Scheduler");
		this.schedulerThread.start();
		if (this.cdpThread != null) {
			log("Starting CDP");
			this.cdpThread.start();
		}
		if (Constants.useShutdownHook) {
			Runtime.getRuntime().addShutdownHook(this.shutdownDetector);
		}
	}

	/**
	 * Synchronized so that calls from StopDetector and any shutdown hook run one at a time; the
	 * logger is flushed and closed last so the stop messages are still written.
	 */
	public synchronized void stop() {
		this.stopped = true;
		this.waiter.wakeUp();
		log("Stopping Scheduler");
		this.scheduler.shutdown();
		if (this.cdpCommand != null) {
			this.cdpCommand.stop();
			log("CDP Stopped");
		}
		log("Scheduler Stopped");
		this.logger.flush();
		this.logger.close();
	}

	public void addChangeInfo(String opCode, String source, byte priority) {
		// Relies on cdpCommand, which is created only on Windows.
		this.cdpCommand.addChangeInfo(opCode, source, priority);
	}

	public static void main(String[] args) {
		try {
			File cbHomeFile;
			if (!(cbHomeFile = new File(args[0])).exists() || !cbHomeFile.isDirectory()) {
				String msg = new StringBuffer("[cbs.main] CB_HOME '").append(cbHomeFile.getAbsolutePath()).append("' does not exist.").toString();
				throw new Exception(msg);
			}
			if (!ProjectInfo.isValidHome(args[0])) {
				throw new Exception("[cbs.main] This platform is not supported.");
			}
			cbs cbsProcess = new cbs(args[0]);
			cbsProcess.start();
			// The scheduler and CDP threads are daemons, so main joins them to keep the JVM alive;
			// if start returned early, the scheduler thread was never started and join returns at
			// once.
			cbsProcess.schedulerThread.join();
			if (cbsProcess.cdpThread != null) {
				cbsProcess.cdpThread.join();
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	private void log(String message) {
		// Every entry gets a timestamp and "[info] " before the message.
		this.logger.log(new StringBuffer().append(DateFormatter.getTimestamp()).append("[info] ").append(message).toString());
	}

	/**
	 * These static accessors let the helper threads reach this instance's private state.
	 */
	static WaitLock getWaiter(cbs cbs) {
		return cbs.waiter;
	}

	static InstanceLock getInstanceLock(cbs cbs) {
		return cbs.instanceLock;
	}

	static boolean isStopped(cbs cbs) {
		return cbs.stopped;
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
