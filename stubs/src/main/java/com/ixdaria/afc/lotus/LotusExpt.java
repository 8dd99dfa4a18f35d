// Stand-in for the maker's Lotus Notes/Domino API exception: thrown by the folder-backed LotusBackupManager.
package com.ixdaria.afc.lotus;

public class LotusExpt extends Exception {
	public LotusExpt(String message) {
		super(message);
	}
}
