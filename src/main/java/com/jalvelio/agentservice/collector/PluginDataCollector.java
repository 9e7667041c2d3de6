/*
 * Collects the node data of one plug-in node. It finds the node with PluginNodeCollector.findNode
 * and adds its data string as a one-element result, or adds nothing when the node has no data.
 */
package com.jalvelio.agentservice.collector;

import com.jalvelio.agentframework.plugin.todeprecate.TreePlugin;
import com.jalvelio.agentframework.selection.BackupSetI;
import com.jalvelio.agentframework.selection.SelectionNode;

import java.util.Collections;

import javax.swing.tree.TreePath;

/**
 * Collects the data a plug-in's node shows in its detail view (its node data).
 */
public class PluginDataCollector extends Collector<String> {

	private final TreePlugin<?> plugin;
	private final TreePath path;

	public PluginDataCollector(BackupSetI backupset, String sessionId, TreePlugin<?> plugin, TreePath path) {
		// The name passed to Collector is the plug-in path with "#data" appended, e.g.
		// "Mail/Inbox#data", unlike PluginNodeCollector's, which ends in "#" and its filter.
		super(backupset, sessionId, PluginNodeCollector.toPath(plugin, path) + "#data");
		this.plugin = plugin;
		this.path = path;
		setName("PluginDataCollector");
	}

	@Override
	public void execute() throws Exception {
		SelectionNode node = PluginNodeCollector.findNode(getBackupSet(), plugin, path);
		if (node == null) {
			// A node that cannot be found fails the collection instead of giving an empty result.
			throw new IllegalStateException("Plug-in node not found: " + PluginNodeCollector.toPath(plugin, path));
		}
		String data = node.getNodeData();
		if (data != null) {
			add(Collections.singletonList(data));
		}
	}
}
