/*
 * Validates a typed UNC path, asks the backup tree service to register the share it names, and
 * mirrors the returned share node into the on-screen selection tree. perform does no Swing work
 * and reports every outcome, including exceptions, as an UncAddResult, so it can run on a worker
 * thread. updateUI must then be called on the event dispatch thread with a successful result to
 * insert the new node under the computer node.
 */
package com.jalvelio.agentconsole.unc;

import com.jalvelio.agentconsole.backup.BackupSelectionPanel;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.gui.backupselectiontree.DynamicTree;
import com.jalvelio.agentframework.selection.BackupTreeNode;
import com.jalvelio.agentframework.selection.BackupTreeNodeType;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.SelectionTreeI;
import com.jalvelio.agentframework.util.Shortcuts;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.xmlrpc.common.XmlRpcInvocationException;

public class UncAddCommand {
    private final BackupSelectionPanel backupSelectionPanel;
    private final DynamicTree<BackupTreeNode> tree;

    public UncAddCommand(BackupSelectionPanel backupSelectionPanel, DynamicTree<BackupTreeNode> tree) {
        this.backupSelectionPanel = backupSelectionPanel;
        this.tree = tree;
    }

    /**
     * Accepts only server plus share, e.g. "//Srv/Share" becomes "\\srv\share\" and is sent to the
     * service, while "\\srv\share\dir" splits into three parts and is rejected with the suggestion
     * "\\srv\share"; a path not starting with two separators is rejected immediately.
     */
    public UncAddResult perform(final String path) {
        try {
            final String uncPath = path.trim();
            String sharePath = uncPath.replace('/', '\\');
            if (!sharePath.startsWith("\\\\")) {
                final String msg = Shortcuts.$S("U_D_Invalid_UNC_path_TEMPLATE", uncPath);
                return UncAddResult.error(msg);
            }
            // Drops the leading double backslash and at most one trailing one, so the split yields
            // just the name segments, e.g. "srv\share\" gives ["srv", "share"].
            sharePath = sharePath.substring(2);
            String tmpPath = sharePath;
            if (tmpPath.endsWith("\\")) {
                tmpPath = tmpPath.substring(0, tmpPath.length() - 1);
            }
            final String[] tmpParts = tmpPath.split("\\\\");
            final String tmpServer = tmpParts.length > 0 ? tmpParts[0] : "";
            final String tmpShare = tmpParts.length > 1 ? tmpParts[1] : "";
            if (tmpServer == null || tmpShare == null || tmpServer.trim().length() == 0 || tmpShare.trim().length() == 0) {
                final String msg = Shortcuts.$S("U_D_Invalid_UNC_path_TEMPLATE", uncPath);
                return UncAddResult.error(msg);
            }
            switch (tmpParts.length) {
                case 0:
                case 1: {
                    final String msg = Shortcuts.$S("U_D_Invalid_UNC_path_TEMPLATE", uncPath);
                    return UncAddResult.error(msg);
                }
                case 2: {
                    // The path sent to the service is lower-cased and always ends with a
                    // backslash.
                    String newPath = uncPath.replace('/', '\\').toLowerCase();
                    if (newPath.charAt(newPath.length() - 1) != '\\') {
                        newPath += '\\';
                    }
                    final SelectionTreeI service = Manager.getInstance().getCoreFactory().getBackupTreeService();
                    final BackupTreeNode shareNode = service.addNetworkFolder(newPath);
                    return UncAddResult.success(shareNode);
                }
                default: {
                    final String suggestPath = "\\\\" + tmpServer + "\\" + tmpShare;
                    final String msg2 = Shortcuts.$S("U_D_Invalid_UNC_share_TEMPLATE", uncPath, suggestPath);
                    return UncAddResult.error(msg2);
                }
            }
        }
        catch (XmlRpcInvocationException e) {
            return UncAddResult.error(e.getCause().getMessage());
        }
        catch (Throwable e2) {
            return UncAddResult.error(e2.getMessage());
        }
    }

    /**
     * A null node in a successful result means nothing is added to the tree.
     */
    public void updateUI(final UncAddResult result) {
        assert SwingUtilities.isEventDispatchThread();
        assert result.isSuccess();

        final BackupTreeNode shareNode = result.getValue();
        if (shareNode == null) {
            return;
        }
        
        final BackupTreeNode computer = backupSelectionPanel.getComputerNode();
        // A new NETWORK node is built under the computer node with the returned node's name and
        // flags copied one by one.
        final BackupTreeNode share = new BackupTreeNode(computer, BackupTreeNodeType.NETWORK, shareNode.getName(), new NodeFlag[0]);
        for (final NodeFlag flag : shareNode.getAttributes()) {
            share.addAttribute(flag);
        }
        tree.addChildren(computer.getTreeNode(), new DefaultMutableTreeNode[]{share.getTreeNode()});
        // The model is told about an insertion at the computer node's last child index, so the
        // tree view shows the added share after repaint.
        tree.getModel().nodesWereInserted(computer.getTreeNode(), new int[]{computer.getTreeNode().getChildCount() - 1});
        tree.repaint();
    }
}
