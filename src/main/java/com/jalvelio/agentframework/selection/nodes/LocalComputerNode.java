/*
 * Models the machine the agent runs on as a computer node under the backup set root.
 * addComputerNodes adds one volume child per local root not yet in the tree, so a repeated call
 * adds no duplicates. The user documents node is built once, lazily, under the lock, and handed
 * out as a fresh list.
 */
package com.jalvelio.agentframework.selection.nodes;

import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.util.file.FileUtils;
import com.jalvelio.util.os.OperatingSystem;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/** The computer the agent runs on, named by its host name. */
public class LocalComputerNode extends AbstractSelectionNode implements ComputerNode {
  private static final Logger LOG = Logger.getLogger(LocalComputerNode.class);

  private List<SelectionNode> userDocumentsNodes;

  public LocalComputerNode(final SelectionNode parent) {
    super(parent, hostName(), NodeFlag.COMPUTER);
  }

  private static String hostName() {
    try {
      return InetAddress.getLocalHost().getHostName();
    } catch (UnknownHostException e) {
      // A host name lookup failure falls back to this name rather than failing the constructor.
      return "localhost";
    }
  }

  @Override
  public void addComputerNodes() {
    File[] roots = NativeFile.listRoots();
    NodeFactory factory = NodeFactory.getInstance();
    for (File root : roots) {
      // On volume-based systems, roots that FileUtils does not count as displayable drives are
      // skipped.
      if (OperatingSystem.isVolumeBased() && !FileUtils.isDisplayableDrive(root.getPath())) continue;
      // Compares by normalized volume name, the same name the new node takes, so a root already
      // present is not added again.
      if (findChild(FileUtils.normalizeVolumeName(root.getPath())) != null) continue;
      FileSystemNode volume = factory.createFileSystemNode(this, root);
      volume.addAttribute(NodeFlag.VOLUME);
      addChildren(volume);
      LOG.debug("Added volume " + volume.getName());
    }
  }

  @Override
  public synchronized List<SelectionNode> getUserDocumentsNodes() {
    // Built only on the first call; a null documents folder leaves the cached list empty from then
    // on.
    if (userDocumentsNodes == null) {
      userDocumentsNodes = new ArrayList<>(1);
      File documents = FileUtils.getUserDocumentsFolder();
      if (documents != null) userDocumentsNodes.add(new VirtualFileSystemNode(this, documents.getName(), documents));
    }
    // A copy, so callers cannot change the cached list.
    return new ArrayList<>(userDocumentsNodes);
  }

  /** Cleans the children; the computer node itself always stays. */
  @Override
  public boolean cleanup() {
    super.cleanup();
    return false;
  }
}
