// Stand-in for the maker's native Unix helper library; no member of it is called here.
package com.ixdaria.ani.util.nix;

public final class NixUtil {
	private static final NixUtil INSTANCE = new NixUtil();

	public static NixUtil getInstance() {
		return INSTANCE;
	}
}
