package com.jalvelio.agentservice.logging;

import com.jalvelio.agentframework.logging.Level;

/**
 * This is the old Level class. Consider using the new Level class.
 */

@Deprecated
public class LevelOld extends Level {

	/**
	 * Passes the level and symbolic name straight to Level and adds no behaviour of its own.
	 */
	public LevelOld(int logLevel, String symbolicName) {
		super(logLevel, symbolicName);
	}

}
