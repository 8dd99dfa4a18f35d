/*
 * Prints to standard out only while enabled is true. Boolean.getBoolean sets it once at class
 * load, true only for "true" in any case. Every entry point ends in log, with the source written
 * as source.method.
 */
package com.ixdaria.obc.core;

/**
 * Debug output to standard out, switched on with the system property "cbs.debug".
 */
public final class DebugLog {
	public static boolean enabled = Boolean.getBoolean("cbs.debug");

	public static void logInfo(String source, String method, String msg) {
		log(new StringBuffer(source).append('.').append(method).toString(), msg);
	}

	public static void logVerbose(String source, String method, String msg) {
		logInfo(source, method, msg);
	}

	public static void debug(String source, String method, String msg) {
		logInfo(source, method, msg);
	}

	public static void log(String source, String msg) {
		if (enabled) {
			// For example, logInfo("A", "b", "m") prints "[debug] [A.b] m".
			System.out.println(new StringBuffer("[debug] [").append(source).append("] ").append(msg).toString());
		}
	}
}
