/*
 * Supplies the root node of the MS SQL restore tree, labelled "MS SQL Server Plugin", whose detail
 * pane shows the plugin version and description. One static renderer is shared by every root node:
 * it builds its panel on the first request, then returns that same panel each time, whatever node
 * it is passed.
 */
package com.jalvelio.backup5.plugin.mssql.restoretree;

import com.jalvelio.agentframework.plugin.todeprecate.NodeDetailPaneRenderer;
import com.jalvelio.backup5.plugin.mssql.MSSQLPlugin;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;
import javax.swing.tree.TreeNode;

/**
 * The root node of the restore tree for MS SQL backups
 * Display the version of the MS SQL plugin.
 */
class RootNodeInfo extends NodeInfo
{
	  private static NodeDetailPaneRenderer detailPaneRenderer = new NodeDetailPaneRenderer() 
	  {
		  protected JPanel panel = null;
		  public JComponent getNodeDetailPaneComponent(TreeNode node)
		  {
			  // Built only once, so the plugin instance and version are read on first display and
			  // not refreshed later.
			  if (panel == null)
			  {
				  JPanel p = new JPanel(new BorderLayout());
				  JPanel infop = new JPanel(new GridLayout(2,1));
				  p.add(infop, BorderLayout.NORTH);
				  infop.setBorder(new TitledBorder("MS SQL Server Plugin"));
				  infop.add(new JLabel("Version: "+MSSQLPlugin.getPluginInstance().getVersionString()));
				  infop.add(new JLabel("Description: " + MSSQLPlugin.mssqlVersion + " Plugin"));
				  panel = p;
			  }
			  return panel;
		  }
	  };

	public RootNodeInfo()
	{
		super("MS SQL Server Plugin");
	}

	/**
	 * {@inheritDoc}
	 */
	public NodeDetailPaneRenderer getNodeDetailPaneRenderer()
	{
		return detailPaneRenderer;
	}
}
