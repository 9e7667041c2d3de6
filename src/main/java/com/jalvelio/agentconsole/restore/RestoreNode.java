/*
 * A tree node that can sort its children by name, using a comparator picked once when the class
 * loads: case-sensitive on case-sensitive systems, case-insensitive otherwise.
 */
package com.jalvelio.agentconsole.restore;

import com.jalvelio.util.os.OperatingSystem;

import java.util.Collections;
import java.util.Comparator;

import javax.swing.tree.DefaultMutableTreeNode;

class RestoreNode extends  DefaultMutableTreeNode
{
	private static Comparator<Object> restoreNodeComparator;
	
	static
	{
		if ((OperatingSystem.isCaseSensitive()) == true)
		{
			restoreNodeComparator = new RestoreNodeComparator();
		}
		else
		{
			restoreNodeComparator = new NoCaseRestoreNodeComparator();
		}
	}
	
	public  RestoreNode(Object userObj)
	{
		super( userObj );
	}

	public void sortChildren()
	{
		if(children != null)
		{
			// Children is null until a first child is added, so a leaf node is left as it is.
			Collections.sort(children, restoreNodeComparator);
		}
	}
}
