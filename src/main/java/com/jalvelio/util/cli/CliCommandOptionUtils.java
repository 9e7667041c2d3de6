package com.jalvelio.util.cli;

import java.util.Map;

/** Reads the option values parsed for a command. */
public final class CliCommandOptionUtils {

	private CliCommandOptionUtils() {
	}

	/** The option's parsed value, or defaultValue when the option was not given (options may be null). */
	@SuppressWarnings("unchecked")
	public static <T> T getOption(Map<CliOption, Object> options, CliOption option, T defaultValue) {
		Object value = options != null ? options.get(option) : null;
		return value != null ? (T) value : defaultValue;
	}
}
