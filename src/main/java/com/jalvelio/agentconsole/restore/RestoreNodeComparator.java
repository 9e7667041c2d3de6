package com.jalvelio.agentconsole.restore;

import java.util.Comparator;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Orders the nodes of the restore tree by the names of their user objects, case sensitively.
 */
class RestoreNodeComparator implements Comparator<Object>
{
	public int compare(Object o1, Object o2)
	{
		return compareNames(nameOf(o1), nameOf(o2));
	}

	protected int compareNames(String name1, String name2)
	{
		return name1.compareTo(name2);
	}

	private static String nameOf(Object node)
	{
		Object item = node instanceof DefaultMutableTreeNode ? ((DefaultMutableTreeNode) node).getUserObject() : node;
		return String.valueOf(item);
	}
}
