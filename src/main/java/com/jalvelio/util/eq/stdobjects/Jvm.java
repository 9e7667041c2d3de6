/*
 * Answers environment queries about the running Java VM from system properties: a bare name is
 * true, an operator with an operand compares the specification version, and an operator alone
 * selects a vendor or word-size test.
 */
package com.jalvelio.util.eq.stdobjects;

import com.jalvelio.util.eq.EqObject;
import com.jalvelio.util.eq.EqSyntaxError;

import java.util.Locale;

/** The Java VM as query object "jvm": tests isSun, isOracle, isOpenJdk, is64bit, is32bit; compares the version. */
public class Jvm implements EqObject {

	@Override
	public boolean evaluate(String name, String operator, String operand) throws EqSyntaxError {
		if (operator == null) {
			return true;
		}
		if (operand != null) {
			// A missing property counts as version 0.
			int c = compareVersions(System.getProperty("java.specification.version", "0"), operand);
			switch (operator) {
			case "<":
				return c < 0;
			case "<=":
				return c <= 0;
			case ">":
				return c > 0;
			case ">=":
				return c >= 0;
			case "!=":
				return c != 0;
			// Both "=" and "==" end here as equality.
			default:
				return c == 0;
			}
		}
		String vendor = (System.getProperty("java.vendor", "") + " " + System.getProperty("java.vm.name", ""))
				.toLowerCase(Locale.ENGLISH);
		switch (operator.toLowerCase(Locale.ENGLISH)) {
		case "issun":
		case "isoracle":
			return vendor.contains("sun") || vendor.contains("oracle");
		case "isopenjdk":
			return vendor.contains("openjdk");
		case "is64bit":
			// Word size comes from os.arch, so values like "amd64" or "aarch64" count as 64-bit.
			return System.getProperty("os.arch", "").contains("64");
		case "is32bit":
			return !System.getProperty("os.arch", "").contains("64");
		default:
			throw new EqSyntaxError("Unknown test '" + operator + "' of " + name);
		}
	}

	/** Compares dotted versions number by number ("1.8" &lt; "11"; a leading "1." is dropped). */
	static int compareVersions(String a, String b) throws EqSyntaxError {
		// Dropping a leading "1." turns "1.8" into 8, so it compares below "11"; missing parts
		// count as 0, so "11" equals "11.0".
		String[] x = a.replaceFirst("^1\\.", "").split("\\.");
		String[] y = b.replaceFirst("^1\\.", "").split("\\.");
		try {
			for (int i = 0; i < Math.max(x.length, y.length); i++) {
				int c = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
				if (c != 0) {
					return c;
				}
			}
		} catch (NumberFormatException e) {
			// A non-numeric part on either side is reported against the operand.
			throw new EqSyntaxError("Version number expected: " + b);
		}
		return 0;
	}
}
