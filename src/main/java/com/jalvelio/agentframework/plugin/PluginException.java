package com.jalvelio.agentframework.plugin;

/** A plug-in could not be loaded or could not do its work. */
public class PluginException extends Exception {

	private static final long serialVersionUID = 1L;

	public PluginException(Plugin plugin, String message) {
		this(plugin, message, null);
	}

	public PluginException(Plugin plugin, String message, Throwable cause) {
		super(plugin != null ? plugin.getName() + ": " + message : message, cause);
	}
}
