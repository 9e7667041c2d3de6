package com.jalvelio.agentframework.selection.nodes;

import com.jalvelio.agentframework.selection.FileProxy;
import com.jalvelio.agentframework.selection.NodeChildFilter;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.util.invoke.constructs.Operation;

import java.io.File;

/**
 * A shortcut to a folder of the file system (e.g. the user's documents under the computer); its selection is the
 * one of its peer, the file system node of that folder.
 */
public class VirtualFileSystemNode extends AbstractSelectionNode implements FileProxy {
  private final File file;
  private FileSystemNode peer;

  public VirtualFileSystemNode(final SelectionNode parent, final String name, final File file) {
    super(parent, name, NodeFlag.FOLDER);
    this.file = file;
  }

  /** @return the folder the node stands for */
  @Override
  public File getFile() {
    return file;
  }

  public void setPeer(final FileSystemNode peer) {
    this.peer = peer;
  }

  @Override
  public SelectionNode getPeer(final boolean addToBackupSet) {
    return peer != null ? peer : this;
  }

  public String getAbsolutePeerPath() {
    return file.getAbsolutePath();
  }

  @Override
  public String getQualifiedName() {
    return file.getAbsolutePath();
  }

  @Override
  public void scanChildren(final NodeChildFilter filter, final Operation<SelectionNode> operation) {
    if (peer != null) peer.scanChildren(filter, operation);
    else super.scanChildren(filter, operation);
  }
}
