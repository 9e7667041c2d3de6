package com.jalvelio.agentframework.plugin;

import com.jalvelio.agentframework.core.Manager;

import java.util.jar.Manifest;

/** What a plug-in constructed by the {@link PluginLoader} is given: its jar's manifest and the manager. */
public final class PluginLoadContext {

	private final Manifest manifest;

	private final Manager apiManager;

	public PluginLoadContext(Manifest manifest, Manager apiManager) {
		this.manifest = manifest;
		this.apiManager = apiManager;
	}

	public Manifest getManifest() {
		return manifest;
	}

	public Manager getApiManager() {
		return apiManager;
	}
}
