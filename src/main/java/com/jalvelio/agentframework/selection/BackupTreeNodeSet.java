package com.jalvelio.agentframework.selection;

import java.io.Serializable;
import java.util.List;

/**
 * A list of backup tree nodes sent between the console and the service.
 */
public class BackupTreeNodeSet implements Serializable {

	private static final long serialVersionUID = 1L;

	private final BackupTreeNode[] nodes;

	public BackupTreeNodeSet(BackupTreeNode[] nodes) {
		this.nodes = nodes != null ? nodes : new BackupTreeNode[0];
	}

	public BackupTreeNodeSet(List<BackupTreeNode> nodes) {
		this(nodes != null ? nodes.toArray(new BackupTreeNode[nodes.size()]) : null);
	}

	public BackupTreeNode[] getNodes() {
		return nodes.clone();
	}
}
