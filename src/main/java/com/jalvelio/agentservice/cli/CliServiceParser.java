package com.jalvelio.agentservice.cli;

import com.jalvelio.util.cli.CliArgumentParser;
import com.jalvelio.util.cli.CliException;
import com.jalvelio.util.cli.CliOption;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

/**
 * Parses a command line "&lt;command&gt; [options] [choice]": the first word naming a command (the constant's name,
 * in any case) selects it; then its options (as typed, e.g. "-backupset &lt;id&gt;") and its choice words are read.
 * An unknown command, an unknown option or a bad option value throws CliException; other words are left as unknown
 * arguments. A missing option argument throws NoSuchElementException.
 */
public class CliServiceParser<T extends Enum<T>> {

	/** Knows the options and the choice words of each command. */
	public interface Picker<T> {

		CliOption[] getOptions(T command);

		/** The parser of the command's choice words, or null when it takes none. */
		CliArgumentParser getChoiceParser(T command);
	}

	private final Class<T> commandType;
	private final T unspecified;
	private final Picker<T> picker;

	public CliServiceParser(Class<T> commandType, T unspecified, Picker<T> picker) {
		this.commandType = commandType;
		this.unspecified = unspecified;
		this.picker = picker;
	}

	public CliServiceParserResult<T> parse(String[] args) throws CliException {
		CliServiceParserResult<T> result = new CliServiceParserResult<T>(unspecified);
		Iterator<String> it = Arrays.asList(args).iterator();
		while (it.hasNext()) {
			String arg = it.next();
			T command = result.getCommand();
			if (command == unspecified) {
				T named = commandNamed(arg);
				if (named == null)
					throw new CliException("Unknown command: " + arg);
				result.setCommand(named);
				continue;
			}
			CliOption option = optionNamed(picker.getOptions(command), arg);
			if (option != null) {
				Map<CliOption, Object> options = result.optionsOf(command);
				try {
					options.put(option, option.accept(it, options.get(option)));
				} catch (IllegalArgumentException e) {
					throw new CliException("Invalid value of " + arg + ": " + e.getMessage(), e);
				}
				continue;
			}
			if (arg.startsWith("-"))
				throw new CliException("Unknown option of " + command.name().toLowerCase() + ": " + arg);
			CliArgumentParser choiceParser = picker.getChoiceParser(command);
			Object choice = choiceParser != null
					? choiceParser.parse(result.getCommandChoices().get(command), arg) : null;
			if (choice != null)
				result.getCommandChoices().put(command, choice);
			else
				result.addUnknownArgument(arg);
		}
		return result;
	}

	private T commandNamed(String word) {
		for (T command : commandType.getEnumConstants()) {
			if (command != unspecified && command.name().equalsIgnoreCase(word))
				return command;
		}
		return null;
	}

	private static CliOption optionNamed(CliOption[] options, String word) {
		for (CliOption option : options) {
			if (option.getText().equalsIgnoreCase(word))
				return option;
		}
		return null;
	}
}
