// Stand-in for the maker's event library: one entry being sent (operation, label, path; the note is not kept).
package com.ixdaria.afc.event;

public class UploadEvent {
	public final String opCode, label, path;

	public UploadEvent(String opCode, String label, String path, String note) {
		this.opCode = opCode;
		this.label = label;
		this.path = path;
	}
}
