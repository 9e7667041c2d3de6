package com.jalvelio.util.os;

import java.util.Locale;

/**
 * The operating system families the agent knows, and facts about the local one.
 */
public enum OperatingSystem {
	WINDOWS("Windows"), MAC("Mac OS X"), LINUX("Linux"), NETWARE("NetWare"), UNIX("Unix");

	/** Characters a Windows file name pattern may not hold (wildcards allowed). */
	public static final char[] ILLEGAL_WINDOWS_FILENAME_WILDCARD_CHARS = { '\\', '/', ':', '"', '<', '>', '|' };
	/** Characters a Windows path pattern may not hold (wildcards and separators allowed). */
	public static final char[] ILLEGAL_WINDOWS_PATH_ELEMENT_WILDCARD_CHARS = { '"', '<', '>', '|' };
	/** Characters a Windows folder name may not hold. */
	public static final char[] ILLEGAL_WINDOWS_DIRNAME_CHARS = { '\\', '/', ':', '*', '?', '"', '<', '>', '|' };

	private static final OperatingSystem LOCAL = fromName(System.getProperty("os.name", ""));

	private final String name;

	OperatingSystem(String name) {
		this.name = name;
	}

	static OperatingSystem fromName(String osName) {
		String n = osName.toLowerCase(Locale.ENGLISH);
		if (n.startsWith("windows")) {
			return WINDOWS;
		}
		if (n.startsWith("mac")) {
			return MAC;
		}
		if (n.startsWith("linux")) {
			return LINUX;
		}
		if (n.startsWith("netware")) {
			return NETWARE;
		}
		return UNIX;
	}

	public static OperatingSystem local() {
		return LOCAL;
	}

	public static OperatingSystem getLocalOperatingSystem() {
		return LOCAL;
	}

	/** @return the name the JVM reports for the local system, e.g. "Windows 10" */
	public static String getLocalOperatingSystemName() {
		return System.getProperty("os.name");
	}

	/** @return the family name */
	public String getName() {
		return name;
	}

	/** @return the JVM's architecture, valid for the local system */
	public String getOsArchitecture() {
		return System.getProperty("os.arch");
	}

	/** @return the JVM's system version, valid for the local system */
	public String getOsVersion() {
		return System.getProperty("os.version");
	}

	public static boolean isWindows() {
		return LOCAL == WINDOWS;
	}

	public static boolean isMac() {
		return LOCAL == MAC;
	}

	public static boolean isLinux() {
		return LOCAL == LINUX;
	}

	public static boolean isNetware() {
		return LOCAL == NETWARE;
	}

	/** @return true on a Unix other than Linux and Mac */
	public static boolean isGenericUnix() {
		return LOCAL == UNIX;
	}

	/** @return true where paths start with a volume (drive letter, NetWare volume) */
	public static boolean isVolumeBased() {
		return LOCAL == WINDOWS || LOCAL == NETWARE;
	}

	public static boolean isCaseSensitive() {
		return LOCAL == LINUX || LOCAL == UNIX;
	}

	public static boolean isWinVistaPlus() {
		return isWindowsVersionAtLeast(6, 0);
	}

	public static boolean isWin8Plus() {
		return isWindowsVersionAtLeast(6, 2);
	}

	private static boolean isWindowsVersionAtLeast(int major, int minor) {
		if (!isWindows()) {
			return false;
		}
		String[] v = System.getProperty("os.version", "0").split("\\.");
		try {
			int maj = Integer.parseInt(v[0]);
			int min = v.length > 1 ? Integer.parseInt(v[1]) : 0;
			return maj > major || (maj == major && min >= minor);
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
