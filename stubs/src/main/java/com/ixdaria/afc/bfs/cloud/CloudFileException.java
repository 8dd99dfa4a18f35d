// Stand-in for the maker's bfs cloud library: a backup index on a storage could not be read or written.
package com.ixdaria.afc.bfs.cloud;

import java.io.IOException;

public class CloudFileException extends IOException {
	public CloudFileException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
