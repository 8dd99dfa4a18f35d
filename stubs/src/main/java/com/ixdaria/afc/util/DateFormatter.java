// Stand-in for the maker's afc.util date formatting: java.text.SimpleDateFormat.
package com.ixdaria.afc.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateFormatter {
	/** The current time as "[yyyy/MM/dd HH:mm:ss]", the prefix of every log line. */
	public static String getTimestamp() {
		return format(new Date(), "[yyyy/MM/dd HH:mm:ss]");
	}

	public static String format(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}
}
