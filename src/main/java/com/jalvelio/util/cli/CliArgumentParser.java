package com.jalvelio.util.cli;

/** Turns the argument text of a command line option into its value. */
public interface CliArgumentParser {

	/** Marks an option that takes no argument (a flag). */
	CliArgumentParser NO_ARGUMENT = (previous, text) -> Boolean.TRUE;

	/**
	 * @param previous the value from an earlier occurrence of the option, or null
	 * @param text the argument
	 */
	Object parse(Object previous, String text);
}
