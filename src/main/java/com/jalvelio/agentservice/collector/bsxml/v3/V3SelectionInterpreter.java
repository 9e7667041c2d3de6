/*
 * Builds the root of a version 3 selection tree: a root node holding a single computer node, whose
 * children come from the selection element's children. Once the children are attached, the
 * computer node adds its own computer nodes and is sorted, then it is placed under the root. The
 * root also gets the last backup time from user settings when that value is positive.
 */
package com.jalvelio.agentservice.collector.bsxml.v3;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.nodes.BackupSetXmlAbstractInterpreter;
import com.jalvelio.agentframework.selection.nodes.ComputerNode;
import com.jalvelio.agentframework.selection.nodes.InterpreterFactory;
import com.jalvelio.agentframework.selection.nodes.RootNode;
import com.jalvelio.agentframework.settings.UserSetting;

import java.util.Collection;
import java.util.Date;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

public class V3SelectionInterpreter extends BackupSetXmlAbstractInterpreter
{
	public V3SelectionInterpreter(InterpreterFactory factory)
	{
		super(factory, "selection", new NodeFlag[0]);
	}

	@Override
	public SelectionNode interpret(SelectionNode parent, Node element)
	{
		RootNode result = nodeFactory.createRootNode(null, 0, null, 3);
		ComputerNode computer =  nodeFactory.createComputerNode(result);
		// Children are interpreted with the computer node as their parent, not the root.
		Collection<SelectionNode> children = interpretChildren(computer, element);
		
		if(children != null)
		{
			computer.addChildren(children);
		}
		// Sorting comes after adding, so the added computer nodes are ordered along with the
		// interpreted ones.
		computer.addComputerNodes();
		computer.sort();
		result.addChildren(new SelectionNode[]{computer});
		try {
			Long l = UserSetting.BACKUP_LAST_CREATED.getValue(Manager.getInstance().getCoreFactory().getUserSettings(), Long.class);
			// A missing setting fails when the null Long is unboxed. Like any other failure here,
			// it is logged and leaves the last backup time unset.
			if (l > 0)
			{
				Date lastBackup = new Date(l);
				result.setLastBackupTime(lastBackup);
			}
		} 
		catch (Exception e) 
		{
			Logger.getLogger(V3SelectionInterpreter.class).error("Could not get last backup time from user settings", e);
		}
		return result;
		
	}

}
