package com.jalvelio.agentconsole.backup.actions;

import com.jalvelio.agentconsole.backup.BackupNodeUtils;
import com.jalvelio.agentconsole.backup.BackupSelectionPanel;
import com.jalvelio.agentconsole.backup.DetailTableRefreshAction;
import com.jalvelio.agentframework.selection.BackupTreeNode;
import com.jalvelio.agentframework.selection.BackupTreeUtils;
import com.jalvelio.agentframework.util.Shortcuts;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTree;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;

/**
 * RefreshAction refreshes the node selected by the cursor.
 */
public class RefreshAction extends AbstractAction
{
    private static final Logger log = Logger.getLogger( RefreshAction.class);

    private final BackupSelectionPanel backupSelectionPanel;
    private final JTree tree;

    public RefreshAction( final BackupSelectionPanel backupSelectionPanel, final JTree tree)
    {
        super( Shortcuts.$S("Refresh"));

        this.backupSelectionPanel = backupSelectionPanel;
        this.tree = tree;
    }

    @Override
    public void actionPerformed( ActionEvent e)
    {
        TreePath path = tree.getSelectionPath();
            // If the there is no path or zero depth, we just resort to the root node (always assuming there is one...
        if((path == null) || (path.getPathCount() == 0)) {
            // new TreePath throws on a null element, so this fallback needs the model to have a
            // root.
            path = new TreePath( tree.getModel().getRoot());
        }
        // Any failure while classifying the node is logged and falls through to a complete refresh
        // of the path.
        try {
            final TreeNode tNode = BackupTreeUtils.getTreeNode( path);
            final BackupTreeNode btNode = BackupTreeUtils.getBackupTreeNode( tNode);
            if( BackupNodeUtils.isPluginNode( btNode)) {
                    // Plugin nodes are refreshed through the selected node instead.
                backupSelectionPanel.refreshSelectedNode( true, false, true);
                return;
            }
        }
        catch( Exception ex) {
            log.warn( "Error with refresh", ex);
            // We don't rethrow the exception since we can try a normal refresh from the selected node.
        }
        // Reached for non-plugin nodes and after a failed classification.
        backupSelectionPanel.refresh( path, DetailTableRefreshAction.CompleteRefresh);
    }
}
