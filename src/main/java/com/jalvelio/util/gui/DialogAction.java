package com.jalvelio.util.gui;

/** The standard buttons of a {@link BaseDialog}, with their action commands and message keys. */
public enum DialogAction {
	SUBMIT("OK_ACTION", "Ok"),
	CANCEL("CANCEL_ACTION", "Cancel"),
	HELP("HELP_ACTION", "Help");

	private final String command;
	private final String key;

	DialogAction(String command, String key) {
		this.command = command;
		this.key = key;
	}

	public String getCommand() {
		return command;
	}

	public String getKey() {
		return key;
	}
}
