/*
 * Prints the absolute directory path of the current node. A caller must set that node through
 * setCurrentNode before exec runs.
 */
package com.jalvelio.agentservice.icli.commands;

import com.jalvelio.agentframework.gui.backupselectiontree.DirInfoTreeNodeI;
import com.jalvelio.agentframework.icli.IcliDocBrief;
import com.jalvelio.agentframework.icli.IcliInput;
import com.jalvelio.agentframework.icli.IcliOutput;
import com.jalvelio.util.exceptions.ArgumentNullException;

import java.io.IOException;

@IcliDocBrief("Shows the current working path")
public class Pwd
{
	private DirInfoTreeNodeI currentNode;
	
	public void setCurrentNode(DirInfoTreeNodeI currentNode)
	{
		this.currentNode = currentNode;
	}
	
	public void exec(IcliInput i, IcliOutput o) throws IOException
	{
		// If no node has been set, exec throws ArgumentNullException instead of writing anything.
		if (currentNode == null)
			throw new ArgumentNullException("currentNode");
		o.writeLine(currentNode.getDirAbsolutePath());
	}
}
