package com.jalvelio.agentframework.plugin.todeprecate;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/** The actions of all loaded plug-ins, handed from the service to the console. */
public class PluginActionSet implements Serializable {

	private static final long serialVersionUID = 1L;

	private final PluginAction[] actions;

	public PluginActionSet(PluginAction[] actions) {
		this.actions = actions.clone();
	}

	public PluginActionSet(List<PluginAction> actions) {
		this.actions = actions.toArray(new PluginAction[actions.size()]);
	}

	public List<PluginAction> getActions() {
		return Arrays.asList(actions);
	}
}
