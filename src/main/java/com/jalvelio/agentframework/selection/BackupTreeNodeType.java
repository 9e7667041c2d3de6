package com.jalvelio.agentframework.selection;

/**
 * The kinds of nodes of the backup selection tree.
 */
public enum BackupTreeNodeType {
	SET, COMPUTER, SCHEDULE, LOG, VOLUME, NETWORK, FOLDER, FILE, PLUGIN, PLUGIN_NODE, PLUGIN_ITEM;

	/**
	 * @return true for volumes, network shares, folders and files
	 */
	public boolean isFileSystemObject() {
		return this == VOLUME || this == NETWORK || this == FOLDER || this == FILE;
	}
}
