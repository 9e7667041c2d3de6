package com.jalvelio.agentframework.gui.menu;

import javax.swing.JComponent;
import javax.swing.tree.DefaultMutableTreeNode;

/** A plug-in interface: told when the backup selection tree shows the detail view of one of the plug-in's nodes. */
public interface BstDetailViewNotificationSupport {

	/**
	 * @param level the node's depth below the plug-in's root node
	 * @param view the detail view shown
	 */
	void detailViewShown(DefaultMutableTreeNode node, int level, JComponent view);
}
