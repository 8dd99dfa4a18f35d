// Stand-in for the maker's bfs cloud storage: the same folder-backed storage as afc.cloud.CloudStorage.
package com.ixdaria.afc.bfs.cloud;

import java.io.File;

public class CloudStorage extends com.ixdaria.afc.cloud.CloudStorage {
	public CloudStorage(File root) {
		super(root);
	}
}
