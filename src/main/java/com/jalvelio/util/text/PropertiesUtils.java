package com.jalvelio.util.text;

import java.util.Properties;

/** Conversions of text to properties. */
public final class PropertiesUtils {

	private PropertiesUtils() {
	}

	/**
	 * Properties from "name=value" pairs separated by the delimiter (e.g. "CN=x, O=y" with ","); a doubled delimiter
	 * stands for the delimiter itself within a pair; names and values are trimmed, pairs without '=' are skipped.
	 */
	public static Properties delimitedToProperties(String text, String delimiter) {
		Properties result = new Properties();
		if (text != null) {
			String d = java.util.regex.Pattern.quote(delimiter);
			java.util.regex.Matcher pairs = java.util.regex.Pattern.compile("(?s)(?:" + d + d + "|(?!" + d + ").)+")
					.matcher(text);
			while (pairs.find()) {
				String pair = pairs.group().replace(delimiter + delimiter, delimiter);
				int eq = pair.indexOf('=');
				if (eq > 0) {
					result.setProperty(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
				}
			}
		}
		return result;
	}
}
