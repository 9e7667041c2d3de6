/*
 * Runs after a tree node finishes loading. If that node is still the selected one, it moves the
 * selection to the child at the index the panel recorded and shows the plugin detail when the
 * resulting node is a plugin node. The panel's recorded index is always reset to -1 afterwards.
 */
package com.jalvelio.agentconsole.backup;

import com.jalvelio.agentframework.gui.backupselectiontree.DynamicTree;
import com.jalvelio.agentframework.selection.BackupTreeNode;
import com.jalvelio.agentframework.selection.BackupTreeUtils;
import com.jalvelio.util.invoke.constructs.Operation;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class TreeLoadedOperation implements Operation<DefaultMutableTreeNode> {
   private final BackupSelectionPanel backupSelectionPanel;
   private final DynamicTree<BackupTreeNode> tree;

   public TreeLoadedOperation(BackupSelectionPanel backupSelectionPanel, DynamicTree<BackupTreeNode> tree) {
      this.backupSelectionPanel = backupSelectionPanel;
      this.tree = tree;
   }

   @Override
   public void perform(DefaultMutableTreeNode mtnode) {
      TreePath path = this.tree.getSelectionPath();
      TreeNode tnode = BackupTreeUtils.getTreeNode(path);
      // Identity comparison; nothing is reselected if the user has selected a different node while
      // it loaded.
      if (tnode == mtnode) {
         try {
            // A negative index means no child should be reselected; an index of 2, for example,
            // selects the third child by extending the current path.
            if (this.backupSelectionPanel.getRefreshParentChildIndex() >= 0) {
               TreeNode n = tnode.getChildAt(this.backupSelectionPanel.getRefreshParentChildIndex());
               if (n != null) {
                  tnode = n;
                  this.tree.setSelectionPath(path.pathByAddingChild(n));
               }
            }

            BackupTreeNode btnode = BackupTreeUtils.getBackupTreeNode(tnode);
            if (BackupNodeUtils.isPluginNode(btnode)) {
               this.backupSelectionPanel.showPluginDetail(btnode);
            }
         } catch (Exception e) {
         }
      }

      // Reset on every call, so a stale index is not applied to a later load.
      this.backupSelectionPanel.setRefreshParentChildIndex(-1);
   }
}
