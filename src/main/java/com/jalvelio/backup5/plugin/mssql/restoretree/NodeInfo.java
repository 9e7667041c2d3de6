package com.jalvelio.backup5.plugin.mssql.restoretree;

import com.jalvelio.agentframework.plugin.todeprecate.PluginRestoreNode;

/**
 * Base extension of the basic restore tree node for MS SQL backup data
 */
class NodeInfo extends PluginRestoreNode
{
	/**
	 * @param itemLabel the label to identify this node in the restore tree.
	 */
	public NodeInfo(String itemLabel)
	{
		// Adds no state of its own; the label is passed unchanged to PluginRestoreNode.
		super(itemLabel);		
	}
}
