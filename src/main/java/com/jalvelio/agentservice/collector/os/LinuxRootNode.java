/*
 * Linux root node that forwards guid, id, name and version to RootNode; its constructor is
 * protected.
 */
package com.jalvelio.agentservice.collector.os;

import com.jalvelio.agentframework.selection.nodes.RootNode;

import java.util.UUID;

public class LinuxRootNode extends RootNode {

  protected LinuxRootNode(final UUID guid, final int id, final String name, final int version) {
    super(guid, id, name, version);
  }

}
