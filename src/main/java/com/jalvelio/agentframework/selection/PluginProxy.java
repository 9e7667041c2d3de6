package com.jalvelio.agentframework.selection;

import com.jalvelio.agentframework.plugin.Plugin;

/**
 * A node standing for a plug-in.
 */
public interface PluginProxy {

	Plugin getPlugin() throws InterruptedException;
}
