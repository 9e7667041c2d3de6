/*
 * Base node for the VSS restore tree; it adds to PluginRestoreNode an optional Swing TreeNode
 * reference that is stored and returned as given.
 */
package com.jalvelio.backup5.plugin.vss;

import com.jalvelio.agentframework.plugin.todeprecate.PluginRestoreNode;

import javax.swing.tree.TreeNode;

public class VssRestoreNode extends PluginRestoreNode {
    
    protected TreeNode treeNode;           
    
    /**
     * 
     * @param path the fake path associated with this node
     */
    public VssRestoreNode(String path) {
        super(path);
    }

    public void setTreeNode(TreeNode node) {
    	treeNode = node;
    }    
    
    public TreeNode getTreeNode() { return treeNode; }   	
}
