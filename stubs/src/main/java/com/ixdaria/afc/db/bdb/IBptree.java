// Stand-in for the maker's block database: its tree interface and its plain string key.
package com.ixdaria.afc.db.bdb;

import java.io.Serializable;

public interface IBptree {
	class SimpleKey implements Comparable, Serializable {
		private final String key;

		public SimpleKey(String key) {
			this.key = key;
		}

		public int compareTo(Object o) {
			return key.compareTo(((SimpleKey) o).key);
		}
	}
}
