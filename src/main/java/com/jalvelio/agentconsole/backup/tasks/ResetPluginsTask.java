/*
 * Passes the JTree model's root to the panel's resetPlugins. The root must be a TreeNode,
 * otherwise an IllegalStateException is raised. That exception and any failure from resetPlugins
 * are only logged, so run never throws to whatever executes it.
 */
package com.jalvelio.agentconsole.backup.tasks;

import com.jalvelio.agentconsole.backup.BackupSelectionPanel;

import javax.swing.JTree;
import javax.swing.tree.TreeNode;

import org.apache.log4j.Logger;

public class ResetPluginsTask implements Runnable {

  private static final Logger log = Logger.getLogger(ResetPluginsTask.class);
  private final BackupSelectionPanel backupSelectionPanel;
  private final JTree tree;
  
  public ResetPluginsTask(BackupSelectionPanel backupSelectionPanel, JTree tree) {
    this.backupSelectionPanel = backupSelectionPanel;
    this.tree = tree;
  }
  
  /* (non-Javadoc)
   * @see java.lang.Runnable#run()
   */
  public void run() {
    try {
      Object root = tree.getModel().getRoot();
      if(!(root instanceof TreeNode)) {
        throw new IllegalStateException("Root node is expected to be an instance of " + TreeNode.class.getName());
      }
      backupSelectionPanel.resetPlugins((TreeNode)root);           
    } catch(Exception e) {
      log.error("Could not reset global filters", e);
    }                                   
  }

}
