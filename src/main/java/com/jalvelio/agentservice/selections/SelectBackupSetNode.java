/*
 * Marks one file-system path in a backup set as a persistent user inclusion and saves the set.
 * execute looks up the node, rejects a missing or excluded node with a RuntimeException, sets the
 * flags, updates the selection and saves.
 */
package com.jalvelio.agentservice.selections;

import com.jalvelio.agentframework.selection.BackupSetI;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.SelectionUtils;

import java.util.EnumSet;

import org.apache.log4j.Logger;

public class SelectBackupSetNode
{
    private static Logger logger = Logger.getLogger(SelectBackupSetNode.class);

    private BackupSetI backupset;
    private String path;

    public SelectBackupSetNode(BackupSetI backupset, String path)
    {
        this.backupset = backupset;
        this.path = path;
    }

    public void execute()
    {
        SelectionNode node = null;

        try {
            // Lookup errors are rethrown unchecked, so callers get the same exception type for
            // every failure.
            node = backupset.findFileSystemSelectionNode(path, true, true);
        } catch (Exception e1) {
            throw new RuntimeException(e1);
        }
        if (node == null) {
            throw new RuntimeException("Node not found");
        }
        if (node.isExcluded())
        {
            throw new RuntimeException("The backup folder you have selected is excluded and will not be backed up.");
        }

        // This replaces the node's whole selection set with exactly these three flags.
        node.setSelectionSet(EnumSet.of(NodeFlag.USER, NodeFlag.PERSISTENT, NodeFlag.INCLUDED));

        SelectionUtils.updateSelection(node);
        try {
            // Save failures are only logged, so the in-memory selection stays changed even if it
            // was not saved.
            backupset.save();
        }
        catch (Exception e) {
            logger.error("Error saving selection: ", e);
        }
    }
}
