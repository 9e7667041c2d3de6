package com.jalvelio.agentframework.plugin.todeprecate;

import javax.swing.JComponent;
import javax.swing.tree.TreeNode;

/** Shows a restore tree node of a plug-in in the detail pane, in place of the file table. */
public abstract class NodeDetailPaneRenderer {

	public abstract JComponent getNodeDetailPaneComponent(TreeNode node);
}
