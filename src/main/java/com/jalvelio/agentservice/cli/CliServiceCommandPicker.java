/*
 * Tells the command line parser which options each command accepts and which commands read choice
 * words.
 */
package com.jalvelio.agentservice.cli;

import com.jalvelio.util.cli.CliArgumentParser;
import com.jalvelio.util.cli.CliOption;

/** The options and choice words of each command line command. */
public class CliServiceCommandPicker implements CliServiceParser.Picker<CliServiceCommand> {

	private static final CliOption[] NONE = new CliOption[0];

	@Override
	public CliOption[] getOptions(CliServiceCommand command) {
		// Commands other than Backup and Restore share an empty array, so any word after them that
		// starts with "-" is rejected as an unknown option.
		switch (command) {
		case Backup:
			return CliBackupOption.values();
		case Restore:
			return CliRestoreOption.values();
		default:
			return NONE;
		}
	}

	@Override
	public CliArgumentParser getChoiceParser(CliServiceCommand command) {
		// Only Configure reads choice words, each time with a new parser. For every other command
		// a plain word becomes an unknown argument.
		return command == CliServiceCommand.Configure ? new CliConfigureArgumentParser() : null;
	}
}
