package com.jalvelio.agentservice.backup.payloadcreation.diff;

import com.jalvelio.agentframework.plugin.PluginUtil;

/** An index entry name that a plug-in made: the plug-in's hex UID and the plug-in's own path. */
class PluginPath {

	private final String id;
	private final String path;

	private PluginPath(String id, String path) {
		this.id = id;
		this.path = path;
	}

	static boolean isPluginPath(String name) {
		return PluginUtil.isPluginPath(name);
	}

	static PluginPath parse(String name) {
		String[] parts = PluginUtil.splitPluginPath(name);
		return new PluginPath(parts[0], parts[1]);
	}

	String getId() {
		return id;
	}

	String getPath() {
		return path;
	}
}
