package com.jalvelio.agentframework.core;

import com.jalvelio.util.VersionI;

/** A text user interface of the program (the command line). */
public interface ConsoleUserInterfaceI {

	/**
	 * The version of the program behind this interface.
	 */
	VersionI getVersion();
}
