package com.jalvelio.agentframework.restore;

import com.jalvelio.agentframework.plugin.todeprecate.PluginRestoreNode;

import javax.swing.tree.DefaultMutableTreeNode;

/** A plug-in interface: makes the console's restore tree node of the plug-in's entries. */
public interface RestoreTreeGuiSupport
{
    PluginRestoreNode handleRestoreNode(String path, DefaultMutableTreeNode rootNode, String dbPath);
}
