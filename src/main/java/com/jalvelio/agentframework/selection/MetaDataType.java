package com.jalvelio.agentframework.selection;

/**
 * The formats in which a plug-in node describes its detail view: GLADE (GTK builder XML) or XUML.
 */
public enum MetaDataType {
	/**
	 * Passed as the preferred format; a node may return null, as BackupTreeNode always does.
	 */
	GLADE, XUML
}
