package com.jalvelio.agentconsole.icli;

/**
 * A collection of symbolic constants for commands of the ICLI interface which
 * <em>the console may need to make use of</em>.
 */

public enum IcliCommands {

	// note: the command name is slightly different from the enum name
	CURRENT_TASKS_INFO("tasks"),
	CURRENT_BACKUP_INFO("tasks current-backup");
	
	/**
	 * The string given here is sent verbatim as the command line, so it must match the engine's
	 * syntax, spaces included.
	 */
	private IcliCommands(String commandName) {this.commandName = commandName;}
	private String commandName;	
	
	/**
	 * Provides the actual command in a String
	 * representation which can be sent to the ICLI engine
	 */
	public final String getCommand() {return this.commandName;}
	
}
