// Stand-in for the maker's afc.util wait lock: a sleep that wakeUp cuts short.
package com.ixdaria.afc.util;

public class WaitLock extends Sleeper {
	private boolean woken = false;

	/** Sleeps for the given milliseconds, or not at all once wakeUp has been called. */
	public synchronized void sleep(long millis) {
		long end = System.currentTimeMillis() + millis;
		for (long left = millis; !woken && left > 0; left = end - System.currentTimeMillis()) {
			super.sleep(left);
		}
	}

	public synchronized void wakeUp() {
		woken = true;
		notifyAll();
	}
}
