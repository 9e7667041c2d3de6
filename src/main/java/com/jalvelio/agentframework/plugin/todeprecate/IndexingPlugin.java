package com.jalvelio.agentframework.plugin.todeprecate;

import com.jalvelio.agentframework.plugin.Plugin;

/** A plug-in that puts entries of its own (plug-in paths) into the index and gives their files at backup. */
public interface IndexingPlugin extends Plugin {

	/**
	 * @param path the plug-in's own path of the entry
	 * @param originalPath the full plug-in path
	 */
	PluginFile getFile(String path, String originalPath);

	/** @return whether a size change of the entry is no change when indexes are compared */
	boolean ignoreSizeDuringIdxDiff(String path, String originalPath);
}
