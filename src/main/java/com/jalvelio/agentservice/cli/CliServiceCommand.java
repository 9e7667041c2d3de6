package com.jalvelio.agentservice.cli;

/** The commands of the command line ("cli backup", "cli restore", ...); Unspecified when none is given. */
public enum CliServiceCommand {
	Unspecified,
	Backup,
	Restore,
	Dates,
	Status,
	Cancel,
	Update,
	Configure
}
