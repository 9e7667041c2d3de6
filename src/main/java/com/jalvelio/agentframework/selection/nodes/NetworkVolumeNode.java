/*
 * Stands for a network share: its file comes from the URL, or from the name when the URL is null,
 * while the node keeps the given name.
 */
package com.jalvelio.agentframework.selection.nodes;

import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.SelectionNode;

/** A network share (\\server\share) added to the computer as a volume. */
public class NetworkVolumeNode extends FileSystemNode {
  private final String url;

  public NetworkVolumeNode(final SelectionNode parent, final String name, final String url) {
    super(parent, url != null ? url : name);
    // Replaces the name the super constructor derived from the URL path.
    this.name = name;
    this.url = url != null ? url : name;
    addAttribute(NodeFlag.NETWORK);
  }

  public String getUrl() {
    return url;
  }
}
