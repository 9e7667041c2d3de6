/*
 * Drives the restore tree's right-click menu. When the popup is triggered over a node, that node
 * becomes the tree selection, the select, deselect and exclude items are enabled or disabled from
 * the states of the node and its parent, and the menu is shown at the trigger position.
 * Archived-date nodes get a warning dialog instead of a menu. The menu items are created elsewhere
 * and this class only toggles whether they are enabled.
 */
package com.jalvelio.agentconsole.restore;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.core.RunContextI;
import com.jalvelio.agentframework.locale.AppLocale;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.restore.RestoreNodeInfo;
import com.jalvelio.util.gui.PopupListener;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

class RestorePopupListener extends PopupListener
{
	private final Component parent;
	private final JTree tree;
	private final MessageBundle messages;
	private final JPopupMenu popup;
	/**
	 * Tree nodes, matched with contains against the DefaultMutableTreeNode itself, for which all
	 * three menu items are disabled.
	 */
	private final ArrayList nonSelectableNodes;
	private final JMenuItem selmenuItem;
	private final JMenuItem excludemenuItem;
	private final JMenuItem deselmenuItem;
	
	public RestorePopupListener(Component parent, JTree tree,
		MessageBundle messages, JPopupMenu popup,
		ArrayList nonSelectableNodes, JMenuItem selmenuItem,
		JMenuItem excludemenuItem, JMenuItem deselmenuItem)
	{
		this.parent = parent;
		this.tree = tree;
		this.messages = messages;
		this.popup = popup;
		this.nonSelectableNodes = nonSelectableNodes;
		this.selmenuItem = selmenuItem;
		this.excludemenuItem = excludemenuItem;
		this.deselmenuItem = deselmenuItem;
	}
	
	/**
	 * A click over empty tree space gives a null path and nothing is shown. An archived-date node
	 * only raises the warning, and the tree selection is left unchanged.
	 */
	@Override
	protected void popupTrigger(MouseEvent e)
	{
		TreePath path = tree.getPathForLocation(lastTriggerPos.x, lastTriggerPos.y);
		if(path == null)
			return;
		DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)path.getLastPathComponent();
		RestoreNodeInfo info = (RestoreNodeInfo)treeNode.getUserObject();
		if(info.isArchivedDate())
		{
			ArchivedWarningController controller = new ArchivedWarningController(AppLocale.getCurrent().getMainRes());
			controller.showArchivedDataWarning(parent);
			return;
		}
		// The clicked node is selected first, so the menu's actions apply to the node under the
		// mouse rather than to an older selection.
		tree.setSelectionPath(path);
		updatePopup(popup, path);
		popup.show(e.getComponent(), lastTriggerPos.x, lastTriggerPos.y);
	}
	
	protected void updatePopup(JPopupMenu popup, TreePath path)
	{
		if(path == null)
			return;
		
		DefaultMutableTreeNode n = (DefaultMutableTreeNode)path.getLastPathComponent();
		// A node with a parent path is a child node; the else branch handles the root.
		if(path.getParentPath() != null)
		{
			DefaultMutableTreeNode pn = (DefaultMutableTreeNode)path.getParentPath().getLastPathComponent();
			RestoreNodeInfo parent = (RestoreNodeInfo)pn.getUserObject();
			RestoreNodeInfo node = (RestoreNodeInfo)n.getUserObject();
			
			// An excluded parent or a listed non-selectable node disables every item, whatever the
			// node's own state.
			if(parent.isExcluded() || nonSelectableNodes.contains(n))
			{
				selmenuItem.setEnabled(false);
				deselmenuItem.setEnabled(false);
				excludemenuItem.setEnabled(false);
			}
			else
			{
				// Under a parent marked by isChecked2 the node can only be toggled: an excluded
				// node offers select, any other node offers exclude, and deselect is never
				// offered.
				if(parent.isChecked2())
				{
					selmenuItem.setEnabled(node.isExcluded() ? true : false);
					deselmenuItem.setEnabled(false);
					excludemenuItem.setEnabled(node.isExcluded() ? false : true);
				}
				else
				{
					if(node.isExcluded())
					{
						selmenuItem.setEnabled(false);
						excludemenuItem.setEnabled(false);
					}
					// Outside such a parent, a checked node offers exclude but not select and an
					// unchecked node the reverse, while deselect stays enabled.
					if(node.isChecked())
					{
						selmenuItem.setEnabled(false);
						excludemenuItem.setEnabled(true);
					}
					else
					{
						selmenuItem.setEnabled(true);
						excludemenuItem.setEnabled(false);
					}
					deselmenuItem.setEnabled(true);
				}
			}
			// The event gets the node and the popup only after the enabled states are set, and it
			// fires only for child nodes, never for the root.
			RunContextI context = Manager.getInstance().getCoreFactory().getContext();
			context.firePluginUpdateRestorePopupEvent(n, popup);
		}
		else
		{
			// The root has all three items on, or all off when it is in the non-selectable list.
			selmenuItem.setEnabled(!nonSelectableNodes.contains(n));
			deselmenuItem.setEnabled(!nonSelectableNodes.contains(n));
			excludemenuItem.setEnabled(!nonSelectableNodes.contains(n));
		}
	}
}
