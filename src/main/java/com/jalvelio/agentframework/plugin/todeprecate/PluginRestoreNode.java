package com.jalvelio.agentframework.plugin.todeprecate;

import com.jalvelio.agentframework.restore.RestoreNodeInfo;

/** A node of a plug-in's part of the console's restore tree. */
public class PluginRestoreNode extends RestoreNodeInfo {

	public PluginRestoreNode(String name) {
		super(name);
	}
}
