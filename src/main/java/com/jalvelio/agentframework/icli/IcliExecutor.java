package com.jalvelio.agentframework.icli;

/**
 * Runs an ICLI command line and answers its output.
 */
public interface IcliExecutor {

	/**
	 * @param requestFrmt the command line, a {@link String#format(String, Object...)} pattern
	 * @return the text the command wrote
	 */
	String icli(String requestFrmt, Object... params);
}
