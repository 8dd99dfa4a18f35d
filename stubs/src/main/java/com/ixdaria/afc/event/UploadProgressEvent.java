// Stand-in for the maker's event library: an UploadEvent with the percent done.
package com.ixdaria.afc.event;

public class UploadProgressEvent extends UploadEvent {
	public final int percent;

	public UploadProgressEvent(String opCode, String label, String path, String note, int percent) {
		super(opCode, label, path, note);
		this.percent = percent;
	}
}
