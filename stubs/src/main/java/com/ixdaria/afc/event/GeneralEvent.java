// Stand-in for the maker's event library: a general event handed to file listings; it carries nothing.
package com.ixdaria.afc.event;

public class GeneralEvent {
	public GeneralEvent() {
	}
}
