/**
 * Keeps this process's running marker fresh. It marks running, then every 2 seconds touches the
 * running file once that file is 60 seconds old or older, ignoring errors. When the cbs is stopped
 * it clears the stop request and the running marker.
 */
final class RunningUpdater extends Thread {
	private final cbs cbsProcess;

	RunningUpdater(cbs process, String name) {
		super(name);
		this.cbsProcess = process;
	}

	public final void run() {
		cbs.getInstanceLock(this.cbsProcess).markRunning();
		do {
			cbs.getWaiter(this.cbsProcess).sleep(2000L);

			try {
				if (System.currentTimeMillis() - cbs.getInstanceLock(this.cbsProcess).getRunningFile().lastModified() >= 60000L) {
					cbs.getInstanceLock(this.cbsProcess).touchRunningFile();
				}
			} catch (Exception e) {
			}
		} while (!cbs.isStopped(this.cbsProcess));
		cbs.getInstanceLock(this.cbsProcess).clearStopRequest();
		cbs.getInstanceLock(this.cbsProcess).clearRunning();
	}
}
