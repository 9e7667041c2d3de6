/*
 * Handles the three popup-menu commands on restore tree nodes. It finds the node under the last
 * right-click position, walks that node and its whole subtree, and sets the selected and excluded
 * flags of each node's RestoreNodeInfo. For select and exclude, a date node directly under the
 * archive node is first passed to the expansion listener so its children get loaded, and the tree
 * selection then moves to the clicked node. Every handled command ends by refreshing the panel's
 * file table for that node and repainting, and any other command string is ignored.
 */
package com.jalvelio.agentconsole.restore;

import com.jalvelio.agentframework.restore.RestoreNodeInfo;
import com.jalvelio.util.gui.PopupListener;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;

import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/** Contains the actions after a right click on a node. */
class RestorePanelActionListener implements ActionListener {

  private final RestorePanel restorePanel;
  private final JTree tree;
  private final PopupListener popupListener;
  private final TreeExpansionListener treeExpansionListener;

  public RestorePanelActionListener(
      final RestorePanel restorePanel,
      final JTree tree,
      final PopupListener popupListener,
      final TreeExpansionListener treeExpansionListener) {
    this.restorePanel = restorePanel;
    this.tree = tree;
    this.popupListener = popupListener;
    this.treeExpansionListener = treeExpansionListener;
  }

  @Override
  public void actionPerformed(final ActionEvent ae) {
    final String action = ae.getActionCommand();

    // The action event carries no mouse location, so the node is located from the point where the
    // popup was last triggered.
    final Point lastRClick = popupListener.getLastTriggerPos();

    if (action.equals("Select node")) {
      final TreePath path = tree.getPathForLocation(lastRClick.x, lastRClick.y);
      // A right-click on empty space maps to no path, so the command does nothing.
      if (path == null) {
        return;
      }

      final DefaultMutableTreeNode node =
          (DefaultMutableTreeNode) path.getLastPathComponent();

      // If the node is one of the dates, make sure the children have
      // been opened
      if (node.getParent() == restorePanel.getArchiveNode()) {
        // Calling treeExpanded directly starts the same on-demand loading that a user expansion of
        // the date node would.
        treeExpansionListener.treeExpanded(new TreeExpansionEvent(tree, path));
      }

      final RestoreNodeInfo infoForClickedNode = (RestoreNodeInfo) node.getUserObject();
      // The clicked node stays flagged as primary only while its subtree is being marked; the
      // finally block clears the flag even if a cast in the loop throws.
      infoForClickedNode.setPrimarySelect(true);

      try {
        // Select all children of this node
        for (@SuppressWarnings("unchecked") final Enumeration<DefaultMutableTreeNode> en =
            (Enumeration) node.breadthFirstEnumeration();
            en.hasMoreElements(); ) {
          // The breadth-first enumeration starts with the node itself, so the clicked node gets
          // the same flags as all its descendants.
          final DefaultMutableTreeNode n = en.nextElement();
          final RestoreNodeInfo info = (RestoreNodeInfo) n.getUserObject();
          info.setSelected(true);
          // Selecting a node also clears any earlier exclusion, so a selected node is never left
          // excluded.
          info.setExcluded(false);
          }
      } finally {
        infoForClickedNode.setPrimarySelect(false);
      }

      tree.setSelectionPath(path);

      // Now update the file table
      restorePanel.updateFileTable(node);
      restorePanel.repaint();
    } else if (action.equals("Deselect node")) {
      final TreePath path = tree.getPathForLocation(lastRClick.x, lastRClick.y);
      if (path == null) {
        return;
      }

      final DefaultMutableTreeNode node =
          (DefaultMutableTreeNode) path.getLastPathComponent();

      // Deselect all children of this node
      for (@SuppressWarnings("unchecked") final Enumeration<DefaultMutableTreeNode> en =
          (Enumeration) node.breadthFirstEnumeration();
          en.hasMoreElements(); ) {
        final DefaultMutableTreeNode n = en.nextElement();
        final RestoreNodeInfo info = (RestoreNodeInfo) n.getUserObject();
        info.setSelected(false);
        // Deselecting clears both flags and leaves each node neutral; unlike the other two
        // commands it neither triggers loading nor moves the tree selection.
        info.setExcluded(false);
      }

      // Now update the file table
      restorePanel.updateFileTable(node);
      restorePanel.repaint();
    } else if (action.equals("Exclude node")) {
      final TreePath path = tree.getPathForLocation(lastRClick.x, lastRClick.y);
      if (path == null) {
        return;
      }

      final DefaultMutableTreeNode node =
          (DefaultMutableTreeNode) path.getLastPathComponent();

      // If the node is one of the dates, make sure the children have
      // been opened
      if (node.getParent() == restorePanel.getArchiveNode()) {
        treeExpansionListener.treeExpanded(new TreeExpansionEvent(tree, path));
      }

      // Exclude all children of this node
      for (@SuppressWarnings("unchecked") final Enumeration<DefaultMutableTreeNode> en =
          (Enumeration) node.breadthFirstEnumeration();
          en.hasMoreElements(); ) {
        final DefaultMutableTreeNode n = en.nextElement();
        final RestoreNodeInfo info = (RestoreNodeInfo) n.getUserObject();
        info.setExcluded(true);
        // Exclusion is the reverse of selection: each node in the subtree is excluded and
        // unselected.
        info.setSelected(false);
      }

      tree.setSelectionPath(path);

      // Now update the file table
      restorePanel.updateFileTable(node);
      // The file table is updated before the repaint, so the repaint shows the new flags for the
      // chosen node.
      restorePanel.repaint();
    }
  }
}
