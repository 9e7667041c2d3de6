package com.jalvelio.agentconsole.backup;

import com.jalvelio.util.gui.xuml.Refreshable;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * <p>Refresh listener for determining the selection state of a file or a
 * folder.</p>
 */
class BackupSelectionRefreshListener implements Refreshable
{
  private final JTree tree;
  private final boolean refreshParent;
  private BackupSelectionPanel backupSelectionPanel;

  public BackupSelectionRefreshListener (BackupSelectionPanel backupSelectionPanel,
      JTree tree, boolean refreshParent)
  {
    this.backupSelectionPanel = backupSelectionPanel;
    this.tree = tree;
    this.refreshParent = refreshParent;
  }

  /*
   * (non-Javadoc)
   * @see com.jalvelio.util.gui.xuml.Refreshable#refresh()
   */
  public void refresh ()
  {
    // Remembers the selected node's index within its parent. With no selection or no parent, the
    // exception is ignored and the previous index stays.
    try {
      TreePath selectionPath = tree.getSelectionPath();
      Object o = selectionPath.getLastPathComponent();
      backupSelectionPanel.setRefreshParentChildIndex(
          ((DefaultMutableTreeNode)o).getParent().getIndex((TreeNode)o));
    } catch (Exception e) {
      // Ignore if we can't get the child index
    }
    
    // refreshParent drives both the details refresh and the forced re-evaluation.
    backupSelectionPanel.refreshSelectedNode(true, refreshParent, refreshParent);
  }
}
