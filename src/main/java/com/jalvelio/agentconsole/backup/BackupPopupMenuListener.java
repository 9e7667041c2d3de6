/*
 * Rebuilds the backup tree's popup menu each time it opens, from the items currently selected in
 * the item list. menuSelected maps each selected item to its backup node through the selection
 * panel and asks the panel which node actions are allowed. It then re-adds the shared folder,
 * file, refresh, network-volume and plug-in items to the menu builder and sets their enabled and
 * selected state. The menu item instances come from the constructor and are reused on every
 * opening, so all of their state is reassigned here. Lock-down settings and a selected root node
 * finally narrow what the folder items allow.
 */
package com.jalvelio.agentconsole.backup;

import com.jalvelio.agentconsole.backup.menuitems.SelectCheckBoxMenuItem;
import com.jalvelio.agentconsole.backup.menuitems.SelectMenuItem;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.gui.ItemListI;
import com.jalvelio.agentframework.lockdown.LockDown;
import com.jalvelio.agentframework.plugin.PluginCatalogue;
import com.jalvelio.agentframework.selection.BackupTreeNode;
import com.jalvelio.agentframework.selection.BackupTreeNodeType;
import com.jalvelio.agentframework.selection.BackupTreeUtils;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.SelectionFlagSet;
import com.jalvelio.util.gui.JMenuBuilder;
import com.jalvelio.util.os.OperatingSystem;

import java.awt.Cursor;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * <p>Menu listener for the backup popup menu.<p>
 */
public class BackupPopupMenuListener implements MenuListener
{
  private final JComponent parent;
  private final BackupSelectionPanel backupSelectionPanel;
  private final ItemListI<?> itemList;
  /**
   * When false, the separator, refresh, network-volume and plug-in entries are never added.
   */
  private final boolean addAdvancedOptions;
  private final JMenuBuilder<JPopupMenu> menuBuilder;
  private final SelectCheckBoxMenuItem includeFolderItem;
  private final SelectCheckBoxMenuItem excludeFolderItem;
  private final SelectMenuItem deselectFolderItem;
  private final JMenuItem includeFileItem;
  private final JMenuItem excludeFileItem;
  private final JMenuItem deselectFileItem;
  private final JMenuItem refreshItem;
  private final JMenuItem addNetworkVolumeItem;
  private final JMenuItem removeNetworkVolumeItem;
 
  public BackupPopupMenuListener (JComponent parent,
      BackupSelectionPanel backupSelectionPanel, ItemListI<?> itemList,
      boolean addAdvancedOptions, JMenuBuilder<JPopupMenu> menuBuilder,
      SelectCheckBoxMenuItem includeFolderItem, SelectCheckBoxMenuItem excludeFolderItem,
      SelectMenuItem deselectFolderItem, JMenuItem includeFileItem, JMenuItem excludeFileItem,
      JMenuItem deselectFileItem, JMenuItem refreshItem,
      JMenuItem addNetworkVolumeItem, JMenuItem removeNetworkVolumeItem)
  {
    this.parent = parent;
    this.backupSelectionPanel = backupSelectionPanel;
    this.itemList = itemList;
    this.addAdvancedOptions = addAdvancedOptions;
    this.menuBuilder = menuBuilder;
    this.includeFolderItem = includeFolderItem;
    this.excludeFolderItem = excludeFolderItem;
    this.deselectFolderItem = deselectFolderItem;
    this.includeFileItem = includeFileItem;
    this.excludeFileItem = excludeFileItem;
    this.deselectFileItem = deselectFileItem;
    this.refreshItem = refreshItem;
    this.addNetworkVolumeItem = addNetworkVolumeItem;
    this.removeNetworkVolumeItem = removeNetworkVolumeItem;
  }

  /*
   * (non-Javadoc)
   * @see javax.swing.event.MenuListener#menuCanceled(javax.swing.event.MenuEvent)
   */
  public void menuCanceled (MenuEvent me)
  {
    // Not required
  }

  /*
   * (non-Javadoc)
   * @see javax.swing.event.MenuListener#menuDeselected(javax.swing.event.MenuEvent)
   */
  public void menuDeselected (MenuEvent me)
  {
    // Not required
  }

  /*
   * (non-Javadoc)
   * @see javax.swing.event.MenuListener#menuSelected(javax.swing.event.MenuEvent)
   */
  public void menuSelected (MenuEvent me)
  {
    // The wait cursor shows while the panel is queried. The finally block restores the default
    // cursor even if building the menu throws, and in that case the lock-down step after it is
    // skipped.
    parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    boolean disable = false;
    try {
      Object[] items = itemList.getSelectedItems();
      // A null selection is treated as an empty one, so the loops below do nothing.
      if (items == null) {
      	items = new Object[0];
      }
      // The collected types are only used to test whether a plain file is among the selection.
      Set<BackupTreeNodeType> types = EnumSet.noneOf(BackupTreeNodeType.class);
      List<BackupTreeNode> nodes = new ArrayList<BackupTreeNode>(items.length);
      BackupTreeNode n;
      for (Object item : items) {
      	nodes.add(n = backupSelectionPanel.getBackupNode(item));
      	types.add(n.getNodeType());
      }
      // The allowed actions are computed once for the whole selection, so with several nodes
      // selected every enable decision below applies to all of them together.
      Set<NodeAction> actions = backupSelectionPanel.getAllowedNodeActions(nodes);
      
      // firstFolder and firstPlugin act as presence tests for folder-like and plug-in nodes;
      // firstPlugin is also handed to buildPluginMenu.
      BackupTreeNode firstFolder = BackupTreeUtils.first(nodes, 
          new BackupTreeNodeType[] {BackupTreeNodeType.FOLDER,
          BackupTreeNodeType.VOLUME, BackupTreeNodeType.NETWORK});
      BackupTreeNode firstPlugin = BackupTreeUtils.first(nodes, 
          new BackupTreeNodeType[] {BackupTreeNodeType.PLUGIN,
          BackupTreeNodeType.PLUGIN_NODE, BackupTreeNodeType.PLUGIN_ITEM});
      
      // Clears the entries from the previous opening before anything is re-added, so items are not
      // added twice.
      menuBuilder.removeAll();
      
      boolean fileSelected = types.contains(BackupTreeNodeType.FILE);
      
      boolean singleSelection = nodes.size() == 1;
      if (firstFolder != null) {
      	// Add filter submenu
      	if (firstFolder != null) {
      		// The filter submenu goes into the popup itself, ahead of the folder items.
      		backupSelectionPanel.buildFilterMenu(menuBuilder.getComponent(),
	            true, nodes);
      	}
      	// Folder menu items
      	menuBuilder.addItem(includeFolderItem);
      	menuBuilder.addItem(excludeFolderItem);
      	menuBuilder.addItem(deselectFolderItem);
      	
      	includeFolderItem.setEnabled(actions.contains(NodeAction.INCLUDE));
      	excludeFolderItem.setEnabled(actions.contains(NodeAction.EXCLUDE));
      	deselectFolderItem.setEnabled(actions.contains(NodeAction.DESELECT));
      }
      if (fileSelected || firstPlugin != null) {
	      // File menu items
      	menuBuilder.addItem(includeFileItem);
	      menuBuilder.addItem(excludeFileItem);
	      menuBuilder.addItem(deselectFileItem);
      	
      	includeFileItem.setEnabled(actions.contains(NodeAction.INCLUDE));
      	excludeFileItem.setEnabled(actions.contains(NodeAction.EXCLUDE));
      	// The file deselect item is enabled when any of include, exclude or deselect is allowed,
      	// while the folder deselect item needs deselect itself.
      	deselectFileItem.setEnabled(actions.contains(NodeAction.DESELECT) ||
      			actions.contains(NodeAction.EXCLUDE) ||
      			actions.contains(NodeAction.INCLUDE));
      }
      if (addAdvancedOptions == true) {
        // Add other items
      	if (menuBuilder.getItems().length > 0) {
		      menuBuilder.addSeparator();
      	}
      	if ((firstFolder != null) || (firstPlugin != null)) {
      		menuBuilder.addItem(refreshItem);
      	}
      	// Network-volume entries need the server edition or the UNC path plug-in, a Windows or
      	// NetWare system, and the matching allowed action; add and remove are each checked
      	// separately.
      	if (Manager.isServerEdition() || (Manager.getInstance().getCoreFactory().
            isPluginInstalled(PluginCatalogue.UNC_PATH))) {
        	if (OperatingSystem.isWindows() || OperatingSystem.isNetware()) {
        		if (actions.contains(NodeAction.ADD_SHARE)) {
		          menuBuilder.addItem(addNetworkVolumeItem);        			
        		}
        		if (actions.contains(NodeAction.REMOVE_SHARE)) {
		          menuBuilder.addItem(removeNetworkVolumeItem); 
        		}
          }
      	}
      }
      
      if (firstFolder != null) {
        includeFolderItem.setSelected(false);
        excludeFolderItem.setSelected(false);
      }
      boolean included = false;
      boolean excluded = false;
      
      Set<NodeFlag> sel;
      SelectionFlagSet selset;
      // Scans every node. Any node without a parent is the tree root and marks the folder items
      // for disabling later. Only persistent flags that are not from a filter count: a
      // persistently included node sets included, and an excluded one sets excluded. With one
      // included and one excluded node both flags end up true, so both check boxes show as
      // selected.
      for (BackupTreeNode node : nodes) {
        if (node.getParent() == null) {
          disable = true; // Root node
        }

        // Determine the persistent selection state of the node
        selset = node.getSelectionFlagSets();
        sel = selset == null ? null : selset.getPersistentFlags();
        if ((sel != null) && sel.contains(NodeFlag.PERSISTENT)
            && (sel.contains(NodeFlag.FILTERED) == false)) {
            
          if (sel.contains(NodeFlag.INCLUDED)) {
            included = true;
            continue;
          } else if (sel.contains(NodeFlag.EXCLUDED)) {
            excluded = true;
            continue;
          }
        }
      }
      
      // Plug-in menu items
      Set<JMenuItem> additional = new LinkedHashSet<JMenuItem>(20);
      // Plug-in entries are gathered into an insertion-ordered set, which drops a menu item the
      // panel returns twice while keeping its order.
      if (addAdvancedOptions && (firstPlugin != null)) {
        additional.addAll(backupSelectionPanel.buildPluginMenu(firstPlugin, singleSelection));
      }

    	// Check marks reflect the persistent state found above, and the file items share the same
    	// flags.
    	includeFolderItem.setSelected(included);
    	excludeFolderItem.setSelected(excluded);
    	
    	includeFileItem.setSelected(included);
    	excludeFileItem.setSelected(excluded);

      // Plug-in entries go last, behind their own separator, and only if any were returned.
      if (addAdvancedOptions && (additional.size() > 0)) {
      	menuBuilder.addSeparator();
      	for (JMenuItem item : additional) {
      		menuBuilder.addItem(item);
      	}
      }
      
    } finally {
      parent.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }
    
    // Folder items stay enabled only when neither folder nor file selection is locked down and no
    // root node is selected. Each is also ANDed with the state set from the allowed actions, so
    // this step can only disable. The file items are not touched here.
    boolean doEnable = ((LockDown.isLocked("folder") == false)
        && (LockDown.isLocked("file") == false)
        && (disable == false));
    
    includeFolderItem.setEnabled(doEnable && includeFolderItem.isEnabled());
    excludeFolderItem.setEnabled(doEnable && excludeFolderItem.isEnabled());
    deselectFolderItem.setEnabled(doEnable && deselectFolderItem.isEnabled());
  }
}
