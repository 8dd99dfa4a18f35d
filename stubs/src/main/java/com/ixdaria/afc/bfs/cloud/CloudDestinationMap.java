// Stand-in for the maker's bfs cloud library: the storages of one destination (several for a pool),
// index i of the ids matching index i of the storages.
package com.ixdaria.afc.bfs.cloud;

import com.ixdaria.afc.cloud.CloudStorage;

import java.util.ArrayList;

public class CloudDestinationMap {
	private final ArrayList destIds, clouds;
	private final long poolId;

	public CloudDestinationMap(ArrayList destIds, ArrayList clouds, long poolId) {
		this.destIds = destIds;
		this.clouds = clouds;
		this.poolId = poolId;
	}

	/** Throws IndexOutOfBoundsException past the last storage. */
	public CloudStorage getCloud(int i) {
		return (CloudStorage) clouds.get(i);
	}

	public long getDestinationId(int i) {
		return ((Long) destIds.get(i)).longValue();
	}

	public String toString() {
		return "{pool=" + poolId + ", destinations=" + destIds + "}";
	}
}
