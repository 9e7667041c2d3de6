/*
 * Plugin root node for Mac; it hands parent and plugin unchanged to PluginRootNode.
 */
package com.jalvelio.agentservice.collector.os;

import com.jalvelio.agentframework.plugin.Plugin;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.nodes.PluginRootNode;

public class MacPluginNode extends PluginRootNode {  
  public MacPluginNode(final SelectionNode parent, final Plugin plugin) {
    super(parent, plugin);
  }
}
