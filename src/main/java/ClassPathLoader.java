/*
 * Adds jar files found under a CB home and under the application home to the system class loader
 * at run time. addToClassPath chooses the directories, addJarsFrom walks each one through
 * JarFileFilter, and addUrlToSystemClassLoader appends each file's URL through reflection. When
 * the class is first initialized, it also installs an application SSL socket factory as the
 * HttpsURLConnection default.
 */
import com.ixdaria.obc.core.DebugLog;
import com.alrero.lotus.AppSSLSocketFactory;
import com.alrero.lotus.Constants;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;

abstract class ClassPathLoader {
	/**
	 * Parameter list used to look up URLClassLoader.addURL(URL).
	 */
	private static final Class[] urlParamTypes = {URL.class};

	static {
		// A failure here is wrapped in a RuntimeException, so initializing this class, or cbs
		// which extends it, fails with ExceptionInInitializerError.
		try {
			HttpsURLConnection.setDefaultSSLSocketFactory(new AppSSLSocketFactory(null, null));
		} catch (NoSuchAlgorithmException nsae) {
			throw new RuntimeException("[ObmCallInterface.init] NoSuchAlgorithmException", nsae);
		} catch (KeyManagementException kme) {
			throw new RuntimeException("[ObmCallInterface.init] KeyManagementException", kme);
		}
	}

	protected static void addToClassPath(String cbHome) {
		File cbHomeFile = new File(cbHome);
		File binDir = new File(cbHomeFile, "bin");

		// Search order is bin, then on Windows bin/X64 or bin/X86 chosen by JVM bitness with
		// includeX set, then lib under the application home.
		addJarsFrom(binDir, false);

		if (Constants.isWindows) {
			String archName = Constants.is64Bit ? "X64" : "X86";
			File archDir = new File(binDir, archName);
			addJarsFrom(archDir, true);
		}

		File appLibDir = new File(Constants.appHome, "lib");
		addJarsFrom(appLibDir, false);
	}

	private static void addJarsFrom(File dir, boolean includeX) {
		File[] jars;
		// listFiles returns null when dir is missing, is not a directory or cannot be read, so
		// such a directory is skipped silently.
		if ((jars = dir.listFiles(new JarFileFilter(includeX))) == null) {
			return;
		}

		int len = jars.length;
		for (int i = 0; i < len; i++) {
			File file = jars[i];
			// Directories that the filter accepts are searched recursively with the same includeX;
			// any Throwable for one entry is printed and the loop goes on with the rest.
			try {
				if (file.isDirectory()) {
					addJarsFrom(file, includeX);
				} else {
					URL url = file.toURI().toURL();
					addUrlToSystemClassLoader(url);
				}
			} catch (Throwable t) {
				System.out.println(new StringBuffer("Error adding ").append(file).append(" to system classloader").toString());
				t.printStackTrace();
			}
		}
	}

	private static void addUrlToSystemClassLoader(URL newUrl) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		if (DebugLog.enabled) {
			System.out.print(new StringBuffer("Adding ")
					.append(newUrl.toExternalForm())
					.append(" to classpath ... ")
					.toString());
		}

		try {
			// The cast needs the system loader to be a URLClassLoader; a ClassCastException is not
			// caught here and reaches the catch in addJarsFrom.
			URLClassLoader sysLoader = (URLClassLoader) ClassLoader.getSystemClassLoader();
			Method sysMethod;
			// addURL is protected, so it is opened via reflection
			(sysMethod = URLClassLoader.class
					.getDeclaredMethod
							("addURL", urlParamTypes))
					.setAccessible(true);
			sysMethod.invoke(sysLoader, newUrl);
			// The "Adding ..." text is printed without a newline, so "OK" or "Failed" finishes
			// that same line.
			if (DebugLog.enabled) {
				System.out.println("OK");
			}
		} catch (NoSuchMethodException nsme) {
			if (DebugLog.enabled) {
				System.out.println(new StringBuffer("Failed. Error=").append(nsme.getMessage()).toString());
			}
			throw nsme;
		} catch (SecurityException se) {
			if (DebugLog.enabled) {

				System.out.println(new StringBuffer("Failed. Error=").append(se.getMessage()).toString());
			}
			throw se;
		} catch (IllegalAccessException iae) {
			if (DebugLog.enabled) {
				System.out.println(new StringBuffer("Failed. Error=").append(iae.getMessage()).toString());
			}
			throw iae;
		} catch (IllegalArgumentException iarge) {
			if (DebugLog.enabled) {
				System.out.println(new StringBuffer("Failed. Error=").append(iarge.getMessage()).toString());
			}
			throw iarge;
		} catch (InvocationTargetException ite) {
			if (DebugLog.enabled) {
				System.out.println(new StringBuffer("Failed. Error=").append(ite.getMessage()).toString());

			}
			throw ite;
		}
	}
}
