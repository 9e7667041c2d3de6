/*
 * Answers a selection request from the backup tree by starting a TreeSelectTask on a new thread.
 * The task receives the panel, the tree, the request and the panel's active detail page, when that
 * page implements BackupTreeNodeDetailI.
 */
package com.jalvelio.agentconsole.backup;

import com.jalvelio.agentconsole.backup.tasks.TreeSelectTask;
import com.jalvelio.agentframework.gui.SelectRequest;
import com.jalvelio.agentframework.gui.SelectRequestListenerI;
import com.jalvelio.agentframework.selection.Selectable;
import com.jalvelio.agentframework.selection.old.BackupTreeNodeDetailI;

import javax.swing.JTree;

import org.apache.log4j.Logger;

public class SimpleBackupTreeSelectRequestListener implements SelectRequestListenerI<Selectable> {
   private static final Logger log = Logger.getLogger(SimpleBackupTreeSelectRequestListener.class);
   private final BackupSelectionPanel backupSelectionPanel;
   private final JTree tree;

   public SimpleBackupTreeSelectRequestListener(BackupSelectionPanel backupSelectionPanel, JTree tree) {
      this.backupSelectionPanel = backupSelectionPanel;
      this.tree = tree;
   }

   @Override
   public void sendRequest(SelectRequest<Selectable> selectRequest) {
      Object dtl = this.backupSelectionPanel.getActiveDetailPage();
      // A detail page of any other type is passed as null.
      if (!(dtl instanceof BackupTreeNodeDetailI)) {
         dtl = null;
      }

      try {
         // Each request gets its own thread, so sendRequest returns at once; a failure to create
         // or start the thread is logged, not rethrown.
         Thread t = new Thread(new TreeSelectTask(this.backupSelectionPanel, this.tree, selectRequest, (BackupTreeNodeDetailI)dtl));
         t.start();
      } catch (Exception e) {
         log.error("Error executing select task.", e);
      }

   }
}
