/*
 * File-system node used for Linux. Both constructors hand the parent, plus either a path name or a
 * File, straight to FileSystemNode and add no behaviour.
 */
package com.jalvelio.agentservice.collector.os;

import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.nodes.FileSystemNode;

import java.io.File;

public class LinuxFileSystemNode extends FileSystemNode {

  public LinuxFileSystemNode(final SelectionNode parent, final String name) {
    super(parent, name);
  }

  public LinuxFileSystemNode(final SelectionNode parent, final File file) {
    super(parent, file);
  } 
  
  
}
