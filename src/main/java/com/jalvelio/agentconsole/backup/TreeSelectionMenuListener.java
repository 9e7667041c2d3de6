/*
 * Rebuilds the folder menu each time it opens. The menu is cleared first, then filter entries are
 * added for the selected file-system nodes, followed by the fixed include, exclude, deselect and
 * refresh items. Check marks and enabled states come from the tree's currently selected nodes.
 * Cancel and deselect empty the menu, so every opening starts from a clean menu.
 */
package com.jalvelio.agentconsole.backup;

import com.jalvelio.agentconsole.backup.menuitems.SelectCheckBoxMenuItem;
import com.jalvelio.agentconsole.backup.menuitems.SelectMenuItem;
import com.jalvelio.agentframework.gui.ItemListI;
import com.jalvelio.agentframework.gui.backupselectiontree.DynamicTree;
import com.jalvelio.agentframework.lockdown.LockDown;
import com.jalvelio.agentframework.selection.BackupTreeNode;
import com.jalvelio.agentframework.selection.BackupTreeUtils;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.SelectionFlagSet;
import com.jalvelio.util.gui.JMenuBuilder;

import java.util.Set;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public class TreeSelectionMenuListener implements MenuListener {
   private final BackupSelectionPanel backupSelectionPanel;
   private final DynamicTree<BackupTreeNode> tree;
   private final JMenuBuilder<JMenu> builder;
   private final ItemListI<BackupTreeNode> treeList;
   private final SelectCheckBoxMenuItem includeFolderItem;
   private final SelectCheckBoxMenuItem excludeFolderItem;
   private final SelectMenuItem deselectFolderItem;
   private final JMenuItem refreshItem;

   public TreeSelectionMenuListener(BackupSelectionPanel backupSelectionPanel, DynamicTree<BackupTreeNode> tree, JMenuBuilder<JMenu> builder, ItemListI<BackupTreeNode> treeList, SelectCheckBoxMenuItem includeFolderItem, SelectCheckBoxMenuItem excludeFolderItem, SelectMenuItem deselectFolderItem, JMenuItem refreshItem) {
      this.backupSelectionPanel = backupSelectionPanel;
      this.tree = tree;
      this.builder = builder;
      this.treeList = treeList;
      this.includeFolderItem = includeFolderItem;
      this.excludeFolderItem = excludeFolderItem;
      this.deselectFolderItem = deselectFolderItem;
      this.refreshItem = refreshItem;
   }

   @Override
   public void menuCanceled(MenuEvent e) {
      this.builder.removeAll();
   }

   @Override
   public void menuDeselected(MenuEvent e) {
      this.builder.removeAll();
   }

   @Override
   public void menuSelected(MenuEvent event) {
      this.builder.removeAll();
      BackupTreeNode[] allNodes = this.treeList.getSelectedItems();
      BackupTreeNode[] fileSystemNodes = BackupTreeUtils.getFileSystemNodes(allNodes);
      // Filter entries are added only when at least one selected item is a file-system node; they
      // are built from treeList, while the check states below come from the tree itself.
      if (fileSystemNodes != null && fileSystemNodes.length > 0) {
         JPopupMenu popup = this.builder.getComponent().getPopupMenu();
         this.backupSelectionPanel.buildFilterMenu(popup, true, fileSystemNodes);
      }

      this.builder.addItem(this.includeFolderItem);
      this.builder.addItem(this.excludeFolderItem);
      this.builder.addItem(this.deselectFolderItem);
      this.builder.addSeparator();
      this.builder.addItem(this.refreshItem);
      boolean included = false;
      boolean excluded = false;
      boolean disable = false;
      BackupTreeNode[] selectedNodes = this.tree.getSelectedItems();
      int nodeCount = selectedNodes.length;

      // Any selected node without a parent disables the folder actions for the whole selection.
      for(int i = 0; i < nodeCount; ++i) {
         BackupTreeNode node = selectedNodes[i];
         if (node.getParent() == null) {
            disable = true;
         }

         SelectionFlagSet selset = node.getSelectionFlagSets();
         Set<NodeFlag> sel = selset != null ? selset.getPersistentFlags() : null;
         // Only persistent, unfiltered flags count; a node with no flag set or with FILTERED set
         // marks neither box.
         if (sel != null && sel.contains(NodeFlag.PERSISTENT) && !sel.contains(NodeFlag.FILTERED)) {
            // Within one node INCLUDED wins over EXCLUDED, but across nodes both boxes can be
            // ticked; for example, one included node and one excluded node tick both.
            if (sel.contains(NodeFlag.INCLUDED)) {
               included = true;
            } else if (sel.contains(NodeFlag.EXCLUDED)) {
               excluded = true;
            }
         }
      }

      this.includeFolderItem.setSelected(included);
      this.excludeFolderItem.setSelected(excluded);
      // A "folder" lockdown or any parentless node disables the three selection items; the refresh
      // item's enabled state is left unchanged.
      boolean doEnable = !LockDown.isLocked("folder") && !disable;
      this.includeFolderItem.setEnabled(doEnable);
      this.excludeFolderItem.setEnabled(doEnable);
      this.deselectFolderItem.setEnabled(doEnable);
   }
}
