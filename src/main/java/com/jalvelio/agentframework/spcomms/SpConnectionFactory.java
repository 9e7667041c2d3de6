package com.jalvelio.agentframework.spcomms;

import java.awt.Component;

/**
 * Makes storage platform connections and password requestors.
 */
public interface SpConnectionFactory {

	/** @return a new, not yet initialised connection */
	SpConnectionI getConnection() throws InstantiationException, IllegalAccessException;

	/**
	 * @param owner parent of a password dialog, may be null
	 * @return a new requestor, null when none is configured
	 */
	PasswordRequestor getPasswordRequestor(Component owner);
}
