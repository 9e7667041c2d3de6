package com.jalvelio.agentframework.gui.backupselectiontree;

import java.util.Collection;

/** A folder of the old file selection, linked into its tree. */
public interface DirInfoTreeNodeI extends DirInfoI {

	DirInfoTreeNodeI getParentNode();

	DirInfoTreeNodeI getParent();

	/** The child folders; scanned from the disk first if scan is true. */
	DirInfoI[] getChildren(boolean scan);

	/** Links the node with the node standing for the same folder elsewhere (a virtual node and its real one). */
	void setPeer(DirInfoTreeNodeI peer);

	/** The names of the folder's selected files matching the filter. */
	Collection<String> getFilenames(String filter);

	/** Whether file filters apply to the folder. */
	boolean hasFilter();

	/** Whether something in or below the folder is selected. */
	boolean hasSome();
}
