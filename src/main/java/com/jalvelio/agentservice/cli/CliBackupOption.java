/*
 * Defines the options accepted after the backup command, each pairing its command-line text and
 * help text with a parser for its value. The command parser calls accept with an iterator over the
 * remaining arguments. A flag option consumes nothing and yields true. A valued option takes the
 * next token and passes it to its parser. Both options are declared with a null default, so
 * getDefault yields null for either.
 */
package com.jalvelio.agentservice.cli;

import com.jalvelio.util.cli.CliArgumentParser;
import com.jalvelio.util.cli.CliException;
import com.jalvelio.util.cli.CliOption;

import java.util.Iterator;

public enum CliBackupOption implements CliOption {
	BackupSet(
		"-backupset",
		new CliGuidArgumentParser(),
		"ID of the backup set to backup.",
		null),
	AllowEmpty(
		"-allowempty",
		CliArgumentParser.NO_ARGUMENT,
		"Whether or not empty backup set is allowed.",
		null);
	
	private final String optionText;
	
	private final String description;
	
	private final String defaultValue;

	private final CliArgumentParser choiceParser;
	
	
	private CliBackupOption(String optionText, CliArgumentParser choiceParser, String description, String defaultValue) {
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
		
		return choiceParser.parse(null, defaultValue);		
	}
	
	public Object accept(Iterator<String> argumentIterator, Object previous) throws CliException {
		if (choiceParser == CliArgumentParser.NO_ARGUMENT)
			return true;
		else {
			// When no token follows -backupset, Iterator.next throws NoSuchElementException
			// instead of returning a value.
			String argument = argumentIterator.next();
			return choiceParser.parse(previous, argument);
		}
	}
}
