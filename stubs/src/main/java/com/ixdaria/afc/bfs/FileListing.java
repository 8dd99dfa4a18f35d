// Stand-in for the maker's backup file library: an iteration over index entries.
package com.ixdaria.afc.bfs;

import java.util.Iterator;

public interface FileListing extends Iterator {
}
