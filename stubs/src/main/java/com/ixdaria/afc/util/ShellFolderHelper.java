// Stand-in for the maker's afc.util shell folder interface (Windows special folders).
package com.ixdaria.afc.util;

public interface ShellFolderHelper {
	/** The path of the shell folder with the given id, "" when there is none. */
	String getSHfolderPath(short id);
}
