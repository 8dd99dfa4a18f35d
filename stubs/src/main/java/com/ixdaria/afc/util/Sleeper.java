// Stand-in for the maker's afc.util sleep helper.
package com.ixdaria.afc.util;

public class Sleeper {
	/** Sleeps for the given milliseconds; an interrupt ends the sleep early. */
	public synchronized void sleep(long millis) {
		try {
			wait(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
