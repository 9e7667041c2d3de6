/*
 * Each constant ties the text typed for an option to a parser of its argument, a help text and a
 * default text. accept consumes the next word and parses it, and an option with NO_ARGUMENT
 * consumes nothing and yields true. getDefault runs the same parser on the default text.
 */
package com.jalvelio.agentservice.cli;

import com.jalvelio.util.cli.CliArgumentParser;
import com.jalvelio.util.cli.CliException;
import com.jalvelio.util.cli.CliOption;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Iterator;

/** The options of "cli restore". */
public enum CliRestoreOption implements CliOption {
	/**
	 * The default text "0" parses through getDefault to Integer 0.
	 */
	RestoreDateIndex(
		"-rd",
		(previous, text) -> Integer.valueOf(text.trim()),
		"Index of the backup date to restore from (see 'cli dates').",
		"0"),
	RestorePath(
		"-rp",
		(previous, text) -> text,
		"Absolute path of the folder to restore to.",
		null),
	Original(
		"-original",
		CliArgumentParser.NO_ARGUMENT,
		"Restore to the original locations.",
		null),
	/**
	 * Parsing is strict, so "13/01/2015" is rejected rather than rolled over into the next year.
	 */
	FilterDate(
		"-fd",
		(previous, text) -> parseDate(text),
		"Restore only files newer than the date (MM/dd/yyyy).",
		null),
	FilterPath(
		"-fp",
		(previous, text) -> text,
		"Restore only files under the path.",
		null),
	FilterExtension(
		"-fext",
		(previous, text) -> text,
		"Restore only files with the extension.",
		null),
	/**
	 * The default text "off" parses through getDefault to Boolean.FALSE.
	 */
	Compression(
		"-compression",
		(previous, text) -> parseOnOff(text),
		"Compress the restore transfer (on|off).",
		"off"),
	Overwrite(
		"-overwrite",
		CliArgumentParser.NO_ARGUMENT,
		"Overwrite existing files.",
		null),
	NoPermissions(
		"-nopermissions",
		CliArgumentParser.NO_ARGUMENT,
		"Do not restore file and folder permissions.",
		null),
	NoEmptyFolders(
		"-noemptyfolders",
		CliArgumentParser.NO_ARGUMENT,
		"Do not restore empty folders.",
		null);

	private final String optionText;

	private final String description;

	private final String defaultValue;

	private final CliArgumentParser choiceParser;

	private CliRestoreOption(String optionText, CliArgumentParser choiceParser, String description, String defaultValue) {
		this.optionText = optionText;
		this.choiceParser = choiceParser;
		this.description = description;
		this.defaultValue = defaultValue;
	}

	public String getText() {
		return optionText;
	}

	public String getDescription() {
		return description;
	}

	public String getDefaultText() {
		return defaultValue;
	}

	public Object getDefault() {
		if (defaultValue == null)
			return null;

		// The previous value is null here, because a default stands for an option that was never
		// given.
		return choiceParser.parse(null, defaultValue);
	}

	public Object accept(Iterator<String> argumentIterator, Object previous) throws CliException {
		// Flag options are matched by identity against the shared NO_ARGUMENT parser.
		if (choiceParser == CliArgumentParser.NO_ARGUMENT)
			return true;
		// When the option is the last word, the iterator throws NoSuchElementException.
		String argument = argumentIterator.next();
		try {
			return choiceParser.parse(previous, argument);
		} catch (IllegalArgumentException e) {
			throw new CliException("Invalid value of " + optionText + ": " + argument, e);
		}
	}

	private static Object parseDate(String text) {
		SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
		format.setLenient(false);
		try {
			return format.parse(text.trim());
		} catch (ParseException e) {
			throw new IllegalArgumentException("not a date (MM/dd/yyyy): " + text, e);
		}
	}

	private static Object parseOnOff(String text) {
		// The text is trimmed and compared case-insensitively, so " ON " gives TRUE.
		if ("on".equalsIgnoreCase(text.trim()))
			return Boolean.TRUE;
		if ("off".equalsIgnoreCase(text.trim()))
			return Boolean.FALSE;
		throw new IllegalArgumentException("on or off expected: " + text);
	}
}
