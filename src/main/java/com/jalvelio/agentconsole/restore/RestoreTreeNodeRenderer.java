/*
 * Chooses the icon for each restore tree node from the node's kind and its selection state.
 * Loading, backup-server and archived-date nodes get fixed icons; drives (on Windows only), plugin
 * nodes and plain folders get an excluded icon, a plain icon, a fully included icon or a partly
 * selected icon. The partial cases come from a recursive walk that sums up the inclusions and
 * exclusions found below the node. The default renderer is run first, so text and selection
 * colours come from it and only the icon is replaced.
 */
package com.jalvelio.agentconsole.restore;

import com.jalvelio.agentframework.gui.TreeNodeImageObserver;
import com.jalvelio.agentframework.plugin.todeprecate.PluginRestoreNode;
import com.jalvelio.agentframework.restore.BackupsNodeInfo;
import com.jalvelio.agentframework.restore.LoadingNodeInfo;
import com.jalvelio.agentframework.restore.RestoreNodeInfo;
import com.jalvelio.agentframework.rez.AppImage;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.rez.ImageCache;
import com.jalvelio.util.os.OperatingSystem;

import java.awt.Component;
import java.io.File;
import java.util.Enumeration;

import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

class RestoreTreeNodeRenderer extends DefaultTreeCellRenderer
{
	/**
	 * Grayed copy of the folder icon, built on first use and reused by this renderer instance
	 * afterwards.
	 */
	private ImageIcon archivedNodeImage;

	/**
	 * Summary of a subtree: only inclusions, only exclusions, both, or no selection at all.
	 */
	private enum ChildSelection
	{
		INCLUSION,
		EXCLUSION,
		INCLUSION_EXCLUSION,
		DESELECTED
	}
	
	/**
	 * A new icon is loaded from the images folder of the install directory on each call, and its
	 * image observer is given the tree and the node.
	 */
	protected final Icon getWaitIcon(JTree tree, Object node)
	{
		File f = new File(Files.getInstallDir(), "images/");
		f = new File(f, AppImage.LOADING.getFilename());
		ImageIcon result = new ImageIcon(f.getAbsolutePath());
		result.setImageObserver(new TreeNodeImageObserver(tree, node));
		return result;
	}
	
	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
	{
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		DefaultMutableTreeNode rendererNode = (DefaultMutableTreeNode)value;
		RestoreNodeInfo info = (RestoreNodeInfo)rendererNode.getUserObject();
		
		// Order matters: the loading state wins over every node type, and a Windows drive is
		// detected by its label before the plugin and folder checks.
		if(info.isLoading())
			setIcon(getWaitIcon(tree, value));
		else if(info instanceof LoadingNodeInfo)
			setIcon(ImageCache.getIcon(ImageCache.FOLDER));
		else if((Object)info instanceof BackupsNodeInfo)
			setIcon(ImageCache.getIcon(ImageCache.SERVER));
		else if(info.isArchivedDate())
		{
			// The gray filter runs once, and later archived nodes reuse the cached image.
			if(archivedNodeImage == null)
			{
				ImageIcon icon = ImageCache.getIcon(ImageCache.FOLDER);
				archivedNodeImage = new ImageIcon(GrayFilter.createDisabledImage(icon.getImage()));
			}
			setIcon(archivedNodeImage);
		}
		else if(OperatingSystem.isWindows() && isDrive(info))
		{
			// Check if excluded
			if(info.isExcluded())
				setIcon(ImageCache.getIcon(ImageCache.EXCLUDED_DISK));
			else // See if it should be a selected or a normal drive icon
			{
				// Exclusion-only and empty subtrees share the plain icon; inclusion shows fully
				// included only when the node itself is checked, otherwise partly selected.
				switch(getSubTreeSelections(rendererNode))
				{
					case EXCLUSION:
					case DESELECTED:
						setIcon(ImageCache.getIcon(ImageCache.DISK));
						break;
					case INCLUSION:
						if(info.isChecked())
							setIcon(ImageCache.getIcon(ImageCache.INCLUDED_DISK));
						else
							setIcon(ImageCache.getIcon(ImageCache.SOME_SELECTED_DISK));
						break;
					case INCLUSION_EXCLUSION:
						setIcon(ImageCache.getIcon(ImageCache.SOME_SELECTED_DISK));
						break;
				}
			}
		}
		else if((Object)info instanceof PluginRestoreNode)
		{
			if(info.isExcluded())
				setIcon(ImageCache.getIcon(ImageCache.PLUGIN_EXCLUDED));
			else
			{
				switch(getSubTreeSelections(rendererNode))
				{
					case EXCLUSION:
					case DESELECTED:
						setIcon(ImageCache.getIcon(ImageCache.PLUGIN_DESELECTED));
						break;
					case INCLUSION:
						if(info.isChecked())
							setIcon(ImageCache.getIcon(ImageCache.PLUGIN_INCLUDED));
						else
							setIcon(ImageCache.getIcon(ImageCache.PLUGIN_SELECTED));
						break;
					case INCLUSION_EXCLUSION:
						setIcon(ImageCache.getIcon(ImageCache.PLUGIN_INCLUDED_EXCLUDED));
						break;
				}
			}
		}
		else // Regular folder
		{
			// Check if excluded
			if(info.isExcluded())
			{
				setIcon(ImageCache.getIcon(ImageCache.EXCLUDED_FOLDER));
			}
			else // See if it should be a selected or a normal folder icon
			{
				switch(getSubTreeSelections(rendererNode))
				{
					case EXCLUSION:					
					case DESELECTED:
						setIcon(ImageCache.getIcon(ImageCache.FOLDER));
						break;
					case INCLUSION:
						if(info.isChecked())
							setIcon(ImageCache.getIcon(ImageCache.INCLUDED_FOLDER));
						else
							setIcon(ImageCache.getIcon(ImageCache.SOME_SELECTED));
						break;
					case INCLUSION_EXCLUSION:
						setIcon(ImageCache.getIcon(ImageCache.INCLUDED_EXCLUDED));
						break;
				}
			}
		}
		return this;
	}
	
	/**
	 * A label of exactly two characters with a colon second counts as a drive: "C:" matches, while
	 * "C:\" and "Data" do not.
	 */
	private boolean isDrive(RestoreNodeInfo info)
	{
		String s = info.toString();
		return s != null && s.length() == 2 && s.charAt(1) == ':';
	}
	
	/**
	 * Recursive and depth-first over the whole subtree; it is called for each visible node
	 * rendered.
	 */
	private ChildSelection getSubTreeSelections(DefaultMutableTreeNode node)
	{
		RestoreNodeInfo info = (RestoreNodeInfo)node.getUserObject();
		ChildSelection result = ChildSelection.DESELECTED;
		// An excluded node reports EXCLUSION at once and its children are not visited.
		if(info.isExcluded())
			return ChildSelection.EXCLUSION;
		
		if(info.hasExcluded())
			result = ChildSelection.EXCLUSION;
		
		// Children are visited only when the node has no selection of its own. A DESELECTED child
		// leaves the result unchanged, and the walk stops early once both kinds are seen; e.g.
		// child A giving INCLUSION then child B giving EXCLUSION returns INCLUSION_EXCLUSION at B.
		if(!info.hasSelected() && !info.isChecked())
		{
			Enumeration<?> en = node.children();
			while(en.hasMoreElements())
			{
				DefaultMutableTreeNode tnode = (DefaultMutableTreeNode)en.nextElement();
				ChildSelection r = getSubTreeSelections(tnode);
				if(r == ChildSelection.INCLUSION_EXCLUSION)
					return r;
				else if(r == ChildSelection.EXCLUSION)
					if(result == ChildSelection.INCLUSION)
						return ChildSelection.INCLUSION_EXCLUSION;
					else
						result = r;
				else if(r == ChildSelection.INCLUSION)
					if(result == ChildSelection.EXCLUSION)
						return ChildSelection.INCLUSION_EXCLUSION;
					else
						result = r;
			}
			return result;
		}
		
		// A node with its own selection is an inclusion, or mixed when it also holds excluded
		// entries; its children are not checked.
		if(result == ChildSelection.EXCLUSION)
			return ChildSelection.INCLUSION_EXCLUSION;
		else 
			return ChildSelection.INCLUSION;
	}
}
