package com.jalvelio.agentframework.selection.nodes;

import com.jalvelio.agentframework.plugin.Plugin;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.PluginProxy;
import com.jalvelio.agentframework.selection.SelectionNode;

/** The node of a plug-in under the computer; plug-ins that have a tree of their own subclass it. */
public class PluginRootNode extends AbstractSelectionNode implements PluginProxy {
  private final Plugin plugin;

  public PluginRootNode(final SelectionNode parent, final Plugin plugin) {
    this(parent, plugin.getName(), plugin);
  }

  public PluginRootNode(final SelectionNode parent, final String name, final Plugin plugin) {
    super(parent, name, NodeFlag.PLUGIN);
    this.plugin = plugin;
  }

  @Override
  public Plugin getPlugin() {
    return plugin;
  }

  /** @return the node the plug-in's items hang from: this node */
  public SelectionNode getOriginalPluginNode() {
    return this;
  }

  /** Cleans the children; a plug-in's node always stays. */
  @Override
  public boolean cleanup() {
    super.cleanup();
    return false;
  }
}
