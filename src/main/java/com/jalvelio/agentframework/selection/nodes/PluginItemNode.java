package com.jalvelio.agentframework.selection.nodes;

import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.SelectionNode;

/**
 * A node of a plug-in's own tree (instance, database, writer, component...).
 *
 * @param <P> the type of the parent node
 * @param <I> the type of the plug-in item the node stands for
 */
public class PluginItemNode<P extends SelectionNode, I> extends AbstractSelectionNode {
  private final I pluginItem;

  public PluginItemNode(final P parent, final String name, final I pluginItem, final NodeFlag... attributes) {
    super(parent, name, attributes);
    this.pluginItem = pluginItem;
  }

  @SuppressWarnings("unchecked")
  @Override
  public P getParent() {
    return (P) super.getParent();
  }

  public I getPluginItem() {
    return pluginItem;
  }

  /** @return the path of the node from the plug-in's node, e.g. "SQL Server/INSTANCE/db" */
  @Override
  public String getQualifiedName() {
    SelectionNode parent = getParent();
    return parent != null ? parent.getQualifiedName() + "/" + getName() : getName();
  }
}
