package com.jalvelio.agentframework.plugin.todeprecate;

import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.index.indexing.PluginIndexingHandle;
import com.jalvelio.agentframework.plugin.Plugin;

/** Adds a plug-in's folders and files, by the plug-in's own paths, to the index of a backup. */
public class PluginIndexer {

	private final Plugin plugin;

	private final PluginIndexingHandle handle;

	public PluginIndexer(Plugin plugin, PluginIndexingHandle handle) {
		this.plugin = plugin;
		this.handle = handle;
	}

	/** @return the id of the folder, for {@link #addResource} */
	public long addLocation(String path, long lastModified, byte[] metaData, byte[] extraData) throws IndexException {
		return handle.addPluginDir(plugin, path, lastModified, metaData, extraData);
	}

	public void addResource(long locationId, String name, long lastModified, long size) throws IndexException {
		handle.addPluginFile((int) locationId, name, lastModified, size, null, null);
	}
}
