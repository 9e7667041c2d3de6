package com.jalvelio.agentframework.selection.nodes;

import com.jalvelio.agentframework.selection.BackupTreeNodeType;
import com.jalvelio.agentframework.selection.FileProxy;
import com.jalvelio.agentframework.selection.NodeChildFilter;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.util.file.FileInfo;
import com.jalvelio.util.file.FileUtils;
import com.jalvelio.util.invoke.constructs.Operation;
import com.jalvelio.util.os.OperatingSystem;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * A volume, folder or file of the local file system. A node whose parent is no file system node is a volume, named
 * by its root ("C:\", "/", "/home"). Its scan yields the children kept in the tree and the other entries of the
 * folder on disk.
 */
public class FileSystemNode extends AbstractSelectionNode implements FileProxy {
  private static final Logger LOG = Logger.getLogger(FileSystemNode.class);

  private final File file;

  public FileSystemNode(final SelectionNode parent, final File file) {
    super(parent, isFolderNode(parent) ? file.getName() : FileUtils.normalizeVolumeName(file.getPath()));
    this.file = file;
  }

  public FileSystemNode(final SelectionNode parent, final String name) {
    super(parent, name);
    this.file = isFolderNode(parent) ? new File(folderOf(parent), name) : new File(name);
  }

  private static boolean isFolderNode(final SelectionNode node) {
    return node instanceof FileSystemNode || node instanceof VirtualFileSystemNode;
  }

  private static File folderOf(final SelectionNode node) {
    return node instanceof FileSystemNode ? ((FileSystemNode) node).getFile() : ((VirtualFileSystemNode) node).getFile();
  }

  @Override
  public File getFile() {
    return file;
  }

  @Override
  public String getQualifiedName() {
    return file.getAbsolutePath();
  }

  /** @return the type in the node's attributes, else VOLUME for a root, FOLDER or FILE as found on disk */
  @Override
  public BackupTreeNodeType getNodeType() {
    BackupTreeNodeType type = super.getNodeType();
    if (type != null) return type;
    if (!isFolderNode(getParent())) return BackupTreeNodeType.VOLUME;
    return file.isDirectory() ? BackupTreeNodeType.FOLDER : BackupTreeNodeType.FILE;
  }

  public boolean isVolume() {
    return getNodeType() == BackupTreeNodeType.VOLUME;
  }

  @Override
  protected boolean isNamed(final SelectionNode child, final String childName) {
    return OperatingSystem.isCaseSensitive() ? super.isNamed(child, childName) : childName != null && childName.equalsIgnoreCase(child.getName());
  }

  /** Performs the operation on the children kept in the tree, then on the other entries of the folder on disk. */
  @Override
  public void scanChildren(final NodeChildFilter filter, final Operation<SelectionNode> operation) {
    super.scanChildren(filter, operation);
    String[] names = file.list();
    if (names == null) return;
    NodeFactory factory = NodeFactory.getInstance();
    for (String entry : names) {
      if (findChild(entry) != null) continue;
      FileSystemNode child = factory.createFileSystemNode(this, factory.createNativeFile(file, entry, readInfo(entry)));
      if (filter == null || filter.accept(child)) operation.perform(child);
    }
  }

  private FileInfo readInfo(final String entry) {
    try {
      return new FileInfo(new File(file, entry).toPath());
    } catch (IOException e) {
      LOG.debug("Cannot read " + entry + " in " + file + ": " + e.getMessage());
      return null;
    }
  }
}
