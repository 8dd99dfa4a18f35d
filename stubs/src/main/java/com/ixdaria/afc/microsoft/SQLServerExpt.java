// Stand-in for the maker's SQL Server backup failures: plain exceptions, never thrown here.
package com.ixdaria.afc.microsoft;

import com.alrero.lotus.BackupExpt;

public class SQLServerExpt extends BackupExpt {
	public static class SQLServerNotInstalled extends SQLServerExpt {
	}

	public static class UnableToLoadLibrary extends SQLServerExpt {
	}

	public static class VersionMismatch extends SQLServerExpt {
	}
}
