package com.jalvelio.agentframework.gui.backupselectiontree;

import com.jalvelio.util.gui.GuiUtils;

import javax.swing.tree.DefaultMutableTreeNode;

/** The child a tree node shows until its children are loaded; expanding the node loads them. */
public class LoaderDummyNode extends DefaultMutableTreeNode {

	private static final long serialVersionUID = 1L;

	public LoaderDummyNode() {
		super(GuiUtils.textOf("Loading..."), false);
	}
}
