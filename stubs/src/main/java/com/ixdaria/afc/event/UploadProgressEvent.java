// Stand-in for the maker's event library: an UploadEvent with the percent done (not kept).
package com.ixdaria.afc.event;

public class UploadProgressEvent extends UploadEvent {
	public UploadProgressEvent(String opCode, String label, String path, String note, int percent) {
		super(opCode, label, path, note);
	}
}
