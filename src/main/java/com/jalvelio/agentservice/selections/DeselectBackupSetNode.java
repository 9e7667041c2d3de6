/*
 * Clears every selection flag on one file system node of a backup set and then saves the set. A
 * path that finds no node still triggers a save. A lookup failure is rethrown unchecked with only
 * its message, while a save failure is only logged.
 */
package com.jalvelio.agentservice.selections;

import com.jalvelio.agentframework.selection.BackupSetI;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.SelectionNode;

import java.util.EnumSet;

import org.apache.log4j.Logger;

public class DeselectBackupSetNode {
   private static Logger logger = Logger.getLogger(DeselectBackupSetNode.class);
   private String path;
   private BackupSetI backupSet;

   public DeselectBackupSetNode(BackupSetI backupSet, String path) {
      this.backupSet = backupSet;
      this.path = path;
   }

   public void execute() {
      SelectionNode node = null;

      try {
         node = this.backupSet.findFileSystemSelectionNode(this.path, false, false);
      } catch (Exception findException) {
         throw new RuntimeException(findException.getMessage());
      }

      if (node != null) {
         // An empty flag set removes user, include, exclude and persistence marks alike.
         node.setSelectionSet(EnumSet.noneOf(NodeFlag.class));
      }

      try {
         // Runs even when no node was found.
         this.backupSet.save();
      } catch (Exception saveException) {
         logger.error("Error saving selection: ", saveException);
      }

   }
}
