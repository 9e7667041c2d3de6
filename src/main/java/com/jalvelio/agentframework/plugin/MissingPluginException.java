package com.jalvelio.agentframework.plugin;

/** The plug-in that owns a plug-in path is not loaded. */
public class MissingPluginException extends Exception {

	private static final long serialVersionUID = 1L;

	public MissingPluginException(String message) {
		super(message);
	}
}
