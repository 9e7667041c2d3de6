package com.jalvelio.agentframework.icli;

/**
 * Failure while dispatching an ICLI command.
 */
public class IcliException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param format message, a {@link String#format(String, Object...)} pattern when args are given
	 */
	public IcliException(String format, Throwable cause, Object... args) {
		super(args.length == 0 ? format : String.format(format, args), cause);
	}
}
