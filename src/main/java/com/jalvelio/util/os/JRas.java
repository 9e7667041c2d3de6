package com.jalvelio.util.os;

import org.apache.log4j.Logger;

/**
 * The agent's Windows native library (dial-up/RAS and NTFS change journal functions).
 */
public final class JRas {
	private static final Logger logger = Logger.getLogger(JRas.class);

	private static Boolean available;

	private JRas() {
	}

	/**
	 * Loads the native library on the first call.
	 * 
	 * @return true if it is loaded; false where the system has none
	 */
	public static synchronized boolean isAvailable() {
		if (available == null) {
			available = false;
			if (OperatingSystem.isWindows()) {
				String lib = System.getProperty("os.arch").contains("64") ? "jras-win32-x64" : "jras-win32-x86";
				try {
					System.loadLibrary(lib);
					available = true;
				} catch (UnsatisfiedLinkError e) {
					logger.warn("Native library " + lib + " could not be loaded", e);
				}
			}
		}
		return available;
	}
}
