package com.alrero.lotus;

/**
 * Platform facts and the fixed switches of this build. The platform facts come from the system
 * properties, so "-Dos.name=Windows" runs the Windows-only paths.
 */
public final class Constants {
	public static final String osName = System.getProperty("os.name", "");
	public static final String osVersion = System.getProperty("os.version", "");
	public static final String javaVendor = System.getProperty("java.vendor", "");
	public static final String javaVersion = System.getProperty("java.version", "");
	public static final boolean IS_WINDOWS = osName.startsWith("Windows");
	public static final boolean isWindows = IS_WINDOWS;
	public static final boolean IS_MAC = osName.startsWith("Mac");
	public static final boolean is64Bit = System.getProperty("os.arch", "").indexOf("64") >= 0;
	/** The folder the program runs from; its lib folder is added to the class path. */
	public static final String appHome = System.getProperty("user.dir");
	public static final boolean IS_REMOTE = false;
	public static final boolean USE_TIMEZONE_LOCATION = true;
	public static final boolean ALLOW_NON_CBP_HOME = false;
	public static final boolean useShutdownHook = true;
	public static final boolean backupAsApi = false;
	public static final boolean SHOW_RESOURCE = false;
	public static final boolean COUNT_RESOURCE_SIZE = false;

	/** The base name under which the profile is saved to a destination. */
	public static String getProfileName() {
		return "settings";
	}
}
