/**
 * The shutdown hook: stops cbs when the process ends (Ctrl-C, SIGTERM) unless it has already
 * stopped.
 */
final class ShutdownDetector extends Thread {
	private final cbs cbsProcess;

	ShutdownDetector(cbs process, String name) {
		super(name);
		this.cbsProcess = process;
	}

	public final void run() {
		if (!cbs.isStopped(this.cbsProcess)) {
			this.cbsProcess.stop();
		}
	}
}
