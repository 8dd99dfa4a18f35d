// Stand-in for the maker's event library: "local processing moved on" (one step of a task done).
package com.ixdaria.afc.event;

public class LocalProcessEvent {
	public LocalProcessEvent() {
	}
}
