/*
 * Marks one file system node of a backup set as excluded by the user, persistently, and saves the
 * set. Unlike the deselect command, a missing node is an error, and lookup failures are rethrown
 * with their cause attached. A save failure is only logged, so the in-memory change can remain
 * unsaved.
 */
package com.jalvelio.agentservice.selections;

import com.jalvelio.agentframework.selection.BackupSetI;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.SelectionNode;

import java.util.EnumSet;

import org.apache.log4j.Logger;

public class ExcludeBackupSetNode {
   private static Logger logger = Logger.getLogger(ExcludeBackupSetNode.class);
   private String path;
   private BackupSetI backupSet;

   public ExcludeBackupSetNode(BackupSetI backupSet, String path) {
      this.path = path;
      this.backupSet = backupSet;
   }

   public void execute() {
      SelectionNode node = null;

      try {
         // The lookup flags here differ from the deselect command's false, false.
         node = this.backupSet.findFileSystemSelectionNode(this.path, true, true);
      } catch (Exception findException) {
         throw new RuntimeException(findException);
      }

      if (node == null) {
         throw new RuntimeException("Node not found");
      } else {
         // Replaces any existing flags, including INCLUDED, with this exact set.
         node.setSelectionSet(EnumSet.of(NodeFlag.USER, NodeFlag.PERSISTENT, NodeFlag.EXCLUDED));

         try {
            this.backupSet.save();
         } catch (Exception saveException) {
            logger.error("Error saving selection: ", saveException);
         }

      }
   }
}
