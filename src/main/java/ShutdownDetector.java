/**
 * The shutdown hook: stops cbs when the process ends (Ctrl-C, SIGTERM) unless it has already
 * stopped. A stop already under way is waited for, so its last log lines are written before exit.
 */
final class ShutdownDetector extends Thread {
	private final cbs cbsProcess;

	ShutdownDetector(cbs process, String name) {
		super(name);
		this.cbsProcess = process;
	}

	public final void run() {
		synchronized (this.cbsProcess) {
			if (!cbs.isStopped(this.cbsProcess)) {
				this.cbsProcess.stop();
			}
		}
	}
}
