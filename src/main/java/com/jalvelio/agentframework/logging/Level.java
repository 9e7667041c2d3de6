package com.jalvelio.agentframework.logging;

/** Severity of a log message; a logger writes messages at or above its level. */
public class Level {

	public static final Level DEBUG = new Level(10, "DEBUG");
	public static final Level FINE = new Level(20, "FINE");
	public static final Level INFO = new Level(30, "INFO");
	public static final Level WARN = new Level(40, "WARN");
	public static final Level ERROR = new Level(50, "ERROR");
	public static final Level FATAL = new Level(60, "FATAL");
	/** Written at every log level. */
	public static final Level ALWAYS = new Level(100, "ALWAYS");

	private static final Level[] NAMED = { DEBUG, FINE, INFO, WARN, ERROR, FATAL, ALWAYS };

	private final int level;

	private final String symbolicName;

	public Level(int level, String symbolicName) {
		this.level = level;
		this.symbolicName = symbolicName;
	}

	public int intValue() {
		return level;
	}

	public boolean isAtLeast(Level other) {
		return level >= other.level;
	}

	/** The level of the name (as the LOG_LEVEL setting holds it), else INFO. */
	public static Level parse(String name) {
		for (Level l : NAMED)
			if (l.symbolicName.equalsIgnoreCase(name == null ? "" : name.trim()))
				return l;
		return INFO;
	}

	@Override
	public String toString() {
		return symbolicName;
	}
}
