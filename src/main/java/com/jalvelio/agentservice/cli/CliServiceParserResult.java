package com.jalvelio.agentservice.cli;

import com.jalvelio.util.cli.CliOption;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A parsed command line: the command, its choice (e.g. "account" of "configure account"), options and leftovers. */
public class CliServiceParserResult<T> {

	private T command;
	private final Map<T, Object> commandChoices = new HashMap<T, Object>();
	private final Map<T, Map<CliOption, Object>> commandOptionChoices = new HashMap<T, Map<CliOption, Object>>();
	private final List<String> unknownArguments = new ArrayList<String>();

	public CliServiceParserResult(T command) {
		this.command = command;
	}

	public T getCommand() {
		return command;
	}

	void setCommand(T command) {
		this.command = command;
	}

	/** The choice word value of each command that took one. */
	public Map<T, Object> getCommandChoices() {
		return commandChoices;
	}

	/** The values of the options given, by command. */
	public Map<T, Map<CliOption, Object>> getCommandOptionChoices() {
		return commandOptionChoices;
	}

	Map<CliOption, Object> optionsOf(T command) {
		Map<CliOption, Object> options = commandOptionChoices.get(command);
		if (options == null) {
			options = new LinkedHashMap<CliOption, Object>();
			commandOptionChoices.put(command, options);
		}
		return options;
	}

	/** The arguments that are neither the command, one of its options nor its choice. */
	public Iterable<String> getUnknownArguments() {
		return unknownArguments;
	}

	void addUnknownArgument(String argument) {
		unknownArguments.add(argument);
	}
}
