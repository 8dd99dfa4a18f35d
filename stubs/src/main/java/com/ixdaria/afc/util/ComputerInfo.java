// Stand-in for the maker's afc.util computer-information reader: reads this machine's facts through plain Java APIs.
package com.ixdaria.afc.util;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.net.InetAddress;

public final class ComputerInfo {
	private static ComputerInfo instance;
	private String hostName = "";
	private long memory = -1;

	private ComputerInfo() {
		try {
			hostName = InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			// no host name: ""
		}
		OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
		if (os instanceof com.sun.management.OperatingSystemMXBean) {
			memory = ((com.sun.management.OperatingSystemMXBean) os).getTotalPhysicalMemorySize();
		}
	}

	/** Returns this machine's facts, read once. */
	public static synchronized ComputerInfo getInstance() {
		if (instance == null) instance = new ComputerInfo();
		return instance;
	}

	public String getHostName() { return hostName; }
	public String getOsName() { return System.getProperty("os.name"); }
	public String getOsVersion() { return System.getProperty("os.version"); }
	public String getOsArch() { return System.getProperty("os.arch"); }
	public int getProcessors() { return Runtime.getRuntime().availableProcessors(); }
	/** Total physical memory in bytes, -1 when the JVM doesn't tell. */
	public long getMemory() { return memory; }
	public String getJavaVersion() { return System.getProperty("java.version"); }
}
