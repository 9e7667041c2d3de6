package com.jalvelio.agentconsole.restore;

import com.jalvelio.agentframework.plugin.PluginCatalogue;
import com.jalvelio.agentframework.plugin.PluginUtil;
import com.jalvelio.agentframework.plugin.todeprecate.PluginRestoreNode;
import com.jalvelio.agentframework.restore.RestoreNodeInfo;

import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Holds static state and is not reentrant. Analise must run before the query methods, or
 * selectedPluginList is still null.
 */
class RestoreSelectionAnalysis
{
	private static ArrayList<String> selectedPluginList;
	/**
	 * This marker stands for any selected node that is not a plugin node.
	 */
	private static final String GENERAL = "0";
	
	private RestoreSelectionAnalysis()
	{
		//private constructor intended to avoid class from being 
		//instantiated since design should access methods in a 
		//static fashion.
	}
	
	public static void Analise(DefaultMutableTreeNode root)
	{
		selectedPluginList = new ArrayList<String>();
		getSelectionComposition(root);
	}
	
	/**
	 * This is true only when the SIR2 uid is the sole entry. A general node or any other plugin
	 * makes it false.
	 */
	public static boolean isValidSirRestore()
	{
		//A restore data selection for SIR2 will always be invalid if 
		//there are non-SIR2 restore nodes selected.
		if((selectedPluginList.size() == 1) && 
			(selectedPluginList.contains(PluginCatalogue.EXCHANGE_SIR2.getHexUid())))
			return true;
		else
			return false;
	}
	
	public static boolean hasSirNodes()
	{
		if(selectedPluginList.contains(PluginCatalogue.EXCHANGE_SIR2.getHexUid()))
			return true;
		else
			return false;
	}
	
	public static boolean hasGeneralNodes()
	{
		if(selectedPluginList.contains(GENERAL))
			return true;
		else
			return false;
	}
	
	private static void getSelectionComposition(DefaultMutableTreeNode parent)
	{
		//get each node selection state and relate it to the plugin uid
		if(parent.getUserObject() instanceof PluginRestoreNode)
		{
			PluginRestoreNode pluginNode = (PluginRestoreNode)parent.getUserObject();
			if(pluginNode.isChecked() || pluginNode.hasSelected())
			{
				String path = pluginNode.getPath();
				if(path != null)
				{
					//check if path is already added or not
					if(!selectedPluginList.contains(
						PluginUtil.splitPluginPath(path)[0]))
					{
						selectedPluginList.add(
							PluginUtil.splitPluginPath(path)[0]);
						// A newly recorded plugin's children are not visited. If the uid was
						// already recorded, the walk falls through and visits the children.
						return;
					}
				}
			}
		}
		//user object must be RestoreNodeInfo so store it as a general node
		else if(parent.getUserObject() instanceof RestoreNodeInfo)
		{
			RestoreNodeInfo restoreNode = (RestoreNodeInfo)parent.getUserObject();
			if(restoreNode.isChecked() || restoreNode.hasSelected())
				if(!selectedPluginList.contains(GENERAL))
					selectedPluginList.add(GENERAL);
		}
		
		// Visit each child.
		Enumeration<?> en = parent.children();
		while(en.hasMoreElements())
		{
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)en.nextElement();
			// An interrupt stops the walk early, so the list may be partial.
			if(Thread.currentThread().isInterrupted())
			{
				return;
			}
			getSelectionComposition(node);
		}
	}
}
