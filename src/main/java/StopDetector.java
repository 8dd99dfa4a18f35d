/**
 * Polls the instance lock every 2 seconds and calls stop on the cbs once a stop is requested.
 */
final class StopDetector extends Thread {
	private final cbs cbsProcess;

	StopDetector(cbs process, String name) {
		super(name);
		this.cbsProcess = process;
	}

	public final void run() {
		do {
			cbs.getWaiter(this.cbsProcess).sleep(2000L);
		} while (!cbs.getInstanceLock(this.cbsProcess).isStopRequested());
		this.cbsProcess.stop();
	}
}
