package com.jalvelio.agentconsole.restore;

/**
 * Orders the nodes of the restore tree by the names of their user objects, ignoring case (file systems that are
 * not case sensitive).
 */
class NoCaseRestoreNodeComparator extends RestoreNodeComparator
{
	@Override
	protected int compareNames(String name1, String name2)
	{
		int result = name1.compareToIgnoreCase(name2);
		return result != 0 ? result : name1.compareTo(name2);
	}
}
