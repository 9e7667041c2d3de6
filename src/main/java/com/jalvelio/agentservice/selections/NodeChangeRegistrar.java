/*
 * Callback that receives changed selection nodes, as both DirInfoI and DirInfoAbs arrays.
 */
package com.jalvelio.agentservice.selections;

import com.jalvelio.agentframework.gui.backupselectiontree.DirInfoI;
import com.jalvelio.agentframework.selection.old.DirInfoAbs;

/**
 * Registers changes made to selection nodes.
 */
public interface NodeChangeRegistrar
{
	void registerChanges(DirInfoI[] infos, DirInfoAbs[] absInfos);
}
