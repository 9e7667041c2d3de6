package com.jalvelio.agentframework.logging;

import com.jalvelio.agentframework.util.Shortcuts;

/** The kind of a line of a user log file, told by the localised prefix UserLogImpl writes. */
public enum LogLineType {
	ERROR, WARNING, INFO, UNKNOWN;

	private static volatile String errorPrefix;

	private static volatile String warningPrefix;

	/** Reads the prefixes of the current language. */
	public static void updateForLocale() {
		errorPrefix = Shortcuts.$S("Error") + ": ";
		warningPrefix = Shortcuts.$S("Warning") + ": ";
	}

	static String prefixOf(LogLineType type) {
		if (errorPrefix == null)
			updateForLocale();
		return type == ERROR ? errorPrefix : type == WARNING ? warningPrefix : "";
	}

	/** The kind of a log line: an error or warning line, an informational line, or UNKNOWN for an empty line. */
	public static LogLineType lineTypeOf(String line) {
		if (line == null || line.trim().length() == 0)
			return UNKNOWN;
		String text = UserLogImpl.stripDate(line);
		if (text.startsWith(prefixOf(ERROR)))
			return ERROR;
		if (text.startsWith(prefixOf(WARNING)))
			return WARNING;
		return INFO;
	}
}
