package com.jalvelio.agentframework.plugin.todeprecate;

import com.jalvelio.agentframework.plugin.Plugin;

/** A plug-in that offers actions in the console's menus. */
public interface ServicePlugin extends Plugin {

	/** @return the actions, or null */
	PluginAction[] getPluginActions();
}
