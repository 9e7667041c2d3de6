/*
 * Answers environment queries about the operating system by prefix matching of the lower-cased
 * os.name property. A bare alias such as "linux" tests that system, "os isMac" strips "is" to get
 * the name, and "os = win" compares a prefix directly.
 */
package com.jalvelio.util.eq.stdobjects;

import com.jalvelio.util.eq.EqObject;
import com.jalvelio.util.eq.EqSyntaxError;

import java.util.Locale;

/** The operating system, from the os.name property; as query object "os" (aliases windows, linux, mac, unix). */
public class Os implements EqObject {

	private static String name() {
		return System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
	}

	public static boolean isWindows() {
		return name().startsWith("windows");
	}

	public static boolean isMac() {
		return name().startsWith("mac");
	}

	public static boolean isLinux() {
		return name().startsWith("linux");
	}

	/** "windows", "linux", "mac", "unix" (any non-Windows); "os is&lt;Name&gt;" or "os = &lt;name&gt;". */
	@Override
	public boolean evaluate(String name, String operator, String operand) throws EqSyntaxError {
		String which = name;
		if (operator != null) {
			// The "is" prefix matches ignoring case, so "IsWindows" works too.
			if (operator.regionMatches(true, 0, "is", 0, 2)) {
				which = operator.substring(2);
			} else if ((operator.equals("=") || operator.equals("==")) && operand != null) {
				return name().startsWith(operand.toLowerCase(Locale.ENGLISH));
			} else {
				throw new EqSyntaxError("Unknown test '" + operator + "' of " + name);
			}
		}
		switch (which.toLowerCase(Locale.ENGLISH)) {
		case "windows":
			return isWindows();
		case "linux":
			return isLinux();
		case "mac":
			return isMac();
		case "unix":
			// Any system whose name does not start with windows counts as unix, mac included.
			return !isWindows();
		default:
			// Reached by a bare "os" or an unknown name after "is".
			throw new EqSyntaxError("Operating system name expected after " + name);
		}
	}
}
