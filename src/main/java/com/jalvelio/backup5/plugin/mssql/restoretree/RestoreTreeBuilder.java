package com.jalvelio.backup5.plugin.mssql.restoretree;

import java.io.File;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Build the restore tree structure - root node, server instance nodes and ready
 * for database nodes.
 */
public class RestoreTreeBuilder
{
	private DefaultMutableTreeNode rootNode = null;
	private DefaultMutableTreeNode serverInstanceNode;
	
	
	/**
	 * Add a server instance node to the tree, creating the root node if needed.
	 * @param path folder whose name is the server name and port joined by '_'
	 * @param rootParent
	 * @return the new server instance node, or null if the name holds no '_'
	 */
	public NodeInfo AddNode(String path, DefaultMutableTreeNode rootParent)
	{
		// A new root is made on the first call, or when the current root is not a child of the
		// given rootParent. The server instance node is reset with it.
		if (rootNode == null || rootParent.getIndex(rootNode) == -1)
		{
			RootNodeInfo n = new RootNodeInfo();
			rootNode = new DefaultMutableTreeNode(n);

			rootParent.add(rootNode);
			serverInstanceNode = null;
		}

		/* Text should be the name of a node 
		 * instance found with the server name and port appended
		 * to the name
		 */
		File f = new File(path);
		String dirName = f.getName();
		// lastIndexOf splits at the final '_', so "my_host_1433" gives "my_host" and 1433. A name
		// with no '_' or a leading '_' returns null.
		int i = dirName.lastIndexOf('_');
		if (i>0)
		{
			String server = dirName.substring(0, i);
			String port = dirName.substring(i+1);
	
			// A suffix that is not a number, such as "host_abc", throws NumberFormatException. By
			// then the root node has already been added.
			ServerInstanceNodeInfo n = new ServerInstanceNodeInfo(server, Integer.valueOf(port));
			serverInstanceNode = new DefaultMutableTreeNode(n);
			rootNode.add(serverInstanceNode);
			return n;
		}
		return null;		
	}
}
