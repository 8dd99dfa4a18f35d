// Stand-in for the maker's Windows system state backup failures: plain exceptions, never thrown here.
package com.ixdaria.afc.microsoft;

import com.alrero.lotus.BackupExpt;

public class SystemStateExpt extends BackupExpt {
	public static class SystemStateNotAvailable extends SystemStateExpt {
	}
}
