// Stand-in for the maker's bfs cloud library: marks a task that sends content to a storage.
package com.ixdaria.afc.bfs.cloud;

public interface CloudTaskListener {
}
