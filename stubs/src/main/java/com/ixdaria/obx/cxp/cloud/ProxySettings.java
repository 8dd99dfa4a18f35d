// Stand-in for the maker's obx proxy settings: the HTTP proxy's host and port.
package com.ixdaria.obx.cxp.cloud;

public class ProxySettings {
	private final String host;
	private final int port;

	public ProxySettings(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() { return host; }
	public int getPort() { return port; }
}
