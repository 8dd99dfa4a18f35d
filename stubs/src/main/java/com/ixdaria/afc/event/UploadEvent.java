// Stand-in for the maker's event library: one entry being sent (operation, label, path, note).
package com.ixdaria.afc.event;

public class UploadEvent {
	public final String opCode, label, path, note;

	public UploadEvent(String opCode, String label, String path, String note) {
		this.opCode = opCode;
		this.label = label;
		this.path = path;
		this.note = note;
	}
}
