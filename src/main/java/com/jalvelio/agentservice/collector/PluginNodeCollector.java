package com.jalvelio.agentservice.collector;

import com.jalvelio.agentframework.plugin.todeprecate.TreePlugin;
import com.jalvelio.agentframework.selection.BackupSetI;
import com.jalvelio.agentframework.selection.NodeChildFilter;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.util.invoke.constructs.Operation;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.TreePath;

/**
 * Collects the children of a plug-in's node (the plug-in's root node when the path is null) that the filter accepts.
 */
public class PluginNodeCollector extends Collector<SelectionNode> {

	private final TreePlugin<?> plugin;
	private final TreePath path;
	private final NodeChildFilter filter;

	public PluginNodeCollector(BackupSetI backupset, String sessionId, TreePlugin<?> plugin, TreePath path, NodeChildFilter filter) {
		super(backupset, sessionId, toPath(plugin, path) + "#" + filter);
		this.plugin = plugin;
		this.path = path;
		this.filter = filter;
		setName("PluginNodeCollector");
	}

	/** @return the plug-in's name followed by the names on the path, separated by '/' */
	static String toPath(TreePlugin<?> plugin, TreePath path) {
		StringBuilder result = new StringBuilder(plugin.getName());
		for (Object part : path != null ? path.getPath() : new Object[0]) {
			result.append('/').append(part instanceof SelectionNode ? ((SelectionNode) part).getName() : part);
		}
		return result.toString();
	}

	/**
	 * @return the node at the end of the path: the last component if it is a node, else the node the plug-in finds
	 *         by the names on the path below its root node (built if need be, not added to the backup set)
	 */
	static SelectionNode findNode(BackupSetI backupset, TreePlugin<?> plugin, TreePath path) throws Exception {
		if (path != null && path.getLastPathComponent() instanceof SelectionNode) {
			return (SelectionNode) path.getLastPathComponent();
		}
		SelectionNode root = backupset.getPluginRootNode(plugin, true, false);
		if (path == null || path.getPathCount() == 0) {
			return root;
		}
		Object[] parts = path.getPath();
		String[] names = new String[parts.length];
		for (int i = 0; i < parts.length; i++) {
			names[i] = String.valueOf(parts[i]);
		}
		return plugin.findChildNode(root, names, true, false);
	}

	@Override
	public void execute() throws Exception {
		SelectionNode node = findNode(getBackupSet(), plugin, path);
		if (node == null) {
			throw new IllegalStateException("Plug-in node not found: " + toPath(plugin, path));
		}
		final List<SelectionNode> result = new ArrayList<>();
		node.scanChildren(filter, new Operation<SelectionNode>() {
			@Override
			public void perform(SelectionNode child) {
				result.add(child);
			}
		});
		add(result);
	}
}
