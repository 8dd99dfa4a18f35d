// Stand-in for the maker's afc.util time helper: the local calendar.
package com.ixdaria.afc.util;

import java.util.Calendar;

public final class TimeUtil {
	/** Returns a calendar set to now in the default time zone. */
	public static Calendar getCalendar() {
		return Calendar.getInstance();
	}
}
