package com.jalvelio.agentframework.selection.nodes;

import com.jalvelio.agentframework.plugin.todeprecate.TreePlugin;
import com.jalvelio.agentframework.selection.SelectionFlagSet;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.SelectionRule;
import com.jalvelio.util.file.FileInfo;
import com.jalvelio.util.os.OperatingSystem;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

/**
 * Makes the nodes of the selection tree and the native files of the local operating system. Each operating
 * system's factory registers itself at start; {@link #getInstance()} gives the one of the running system.
 */
public abstract class NodeFactory {
  private static final Map<OperatingSystem, Class<? extends NodeFactory>> FACTORIES = new EnumMap<>(OperatingSystem.class);
  private static NodeFactory instance;

  protected static synchronized void register(final OperatingSystem os, final Class<? extends NodeFactory> factory) {
    FACTORIES.put(os, factory);
    instance = null;
  }

  public static synchronized NodeFactory getInstance() {
    if (instance == null) {
      Class<? extends NodeFactory> type = FACTORIES.get(OperatingSystem.local());
      if (type == null) throw new IllegalStateException("No node factory registered for " + OperatingSystem.local());
      try {
        instance = type.getDeclaredConstructor().newInstance();
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Cannot make node factory " + type.getName(), e);
      }
    }
    return instance;
  }

  public abstract FileSystemNode createFileSystemNode(SelectionNode parent, File file);

  public abstract FileSystemNode createFileSystemNode(SelectionNode parent, String name);

  /** @param info what the directory listing told of the file, or null */
  public abstract NativeFile createNativeFile(File folder, String name, FileInfo info);

  public abstract NativeFile toNativeFile(File file);

  public FileSystemNode createNetworkShareNode(final SelectionNode parent, final String name, final String url) {
    return new NetworkVolumeNode(parent, name, url);
  }

  public PluginRootNode createPluginRootNode(final SelectionNode parent, final TreePlugin<?> plugin) {
    final SelectionNode root = plugin.createRootNode(parent);
    return root instanceof PluginRootNode ? (PluginRootNode) root : new PluginRootNode(parent, plugin);
  }

  public RootNode createRootNode(final UUID guid, final int id, final String name, final int selectionVersion) {
    return new RootNode(guid, id, name, selectionVersion);
  }

  public ComputerNode createComputerNode(final RootNode root) {
    return new LocalComputerNode(root);
  }

  /**
   * @return a file system node like {@code node}, with a copy of its attributes, selection and rules but no children
   * @throws CloneNotSupportedException for nodes other than file system nodes
   */
  public static SelectionNode clone(final SelectionNode node) throws CloneNotSupportedException {
    if (!(node instanceof FileSystemNode)) throw new CloneNotSupportedException("Cannot clone " + node);
    FileSystemNode result = getInstance().createFileSystemNode(node.getParent(), ((FileSystemNode) node).getFile());
    result.getAttributes().addAll(node.getAttributes());
    result.setSelectionFlagSet(new SelectionFlagSet(node.getSelectionFlagSets()));
    for (SelectionRule rule : node.getNodeRules()) {
      result.addRule(rule);
    }
    return result;
  }
}
