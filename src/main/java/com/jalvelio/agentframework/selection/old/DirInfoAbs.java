package com.jalvelio.agentframework.selection.old;

import com.jalvelio.agentframework.gui.backupselectiontree.DirInfoTreeNodeI;

import java.util.Enumeration;

/**
 * A folder of the old selection tree with its child folders.
 */
public interface DirInfoAbs {

	Enumeration<DirInfoTreeNodeI> children();
}
