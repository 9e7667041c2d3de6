package com.jalvelio.agentframework.plugin;

import java.util.jar.Manifest;

/** The base of a jar plug-in: its meta info comes from the manifest of its jar. */
public abstract class AbstractPlugin extends PluginBase {

	private final PluginMetaInfo metaInfo;

	/**
	 * @param manifest the manifest of the plug-in's jar
	 * @param uid the plug-in's UID in hex
	 */
	public AbstractPlugin(Manifest manifest, String uid) {
		this.metaInfo = PluginMetaInfo.fromManifest(manifest, uid, getClass());
	}

	@Override
	public PluginMetaInfo getMetaInfo() {
		return metaInfo;
	}
}
