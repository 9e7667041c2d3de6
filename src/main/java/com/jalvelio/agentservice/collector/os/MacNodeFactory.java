/*
 * Supplies Mac node and file types to the selection framework. register() ties this class to
 * OperatingSystem.MAC in the NodeFactory registry. The create methods return Mac subclasses for
 * file-system nodes, plugin root nodes and native files. toNativeFile turns any File into a
 * MacFile.
 */
package com.jalvelio.agentservice.collector.os;

import com.jalvelio.agentframework.plugin.todeprecate.TreePlugin;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.nodes.FileSystemNode;
import com.jalvelio.agentframework.selection.nodes.MacFile;
import com.jalvelio.agentframework.selection.nodes.NativeFile;
import com.jalvelio.agentframework.selection.nodes.NodeFactory;
import com.jalvelio.agentframework.selection.nodes.PluginRootNode;
import com.jalvelio.util.file.FileInfo;
import com.jalvelio.util.os.OperatingSystem;

import java.io.File;

public class MacNodeFactory extends NodeFactory {
  public static void register() { register(OperatingSystem.MAC, MacNodeFactory.class); }
 
  /**
   * @see NodeFactory#createFileSystemNode(SelectionNode, File)
   */
  public FileSystemNode createFileSystemNode(final SelectionNode parent, final File file) {
    return new MacFileSystemNode(parent, file) ;
  }

  /**
   * @see NodeFactory#createFileSystemNode(SelectionNode, String)
   */
  public FileSystemNode createFileSystemNode(final SelectionNode parent, final String filename) {
    return new MacFileSystemNode(parent, filename);
  }
  
  /**
   * @see NodeFactory#createPluginRootNode(SelectionNode, TreePlugin)
   */
  public PluginRootNode createPluginRootNode(final SelectionNode parent, final TreePlugin<?> plugin) {
    // The TreePlugin is handed to MacPluginNode, whose constructor takes a Plugin, so every plugin
    // root node built here has the Mac node type.
    return new MacPluginNode(parent, plugin);
  }

  /**
   * @see NodeFactory#createNativeFile(File, String, FileInfo)
   */
  public NativeFile createNativeFile(final File folder, final String name, final FileInfo info) {
    return new MacFile(folder, name, info);
  }
  
  /**
   * Null is rejected with IllegalArgumentException. A MacFile is returned unchanged, and another
   * NativeFile is rebuilt as a MacFile from its parent path, name and source file. Any other File
   * is rebuilt from its absolute path, so a relative path is resolved against the working
   * directory first.
   */
  public NativeFile toNativeFile(final File file) {
    if (file == null) throw new IllegalArgumentException("Illegal file (null)");
    
    // Already the Mac type, so the same object is returned and no copy is made.
    if (file instanceof MacFile) return (MacFile) file;
    if (file instanceof NativeFile) return new MacFile(file.getParent(), file.getName(), (NativeFile) file);

    return new MacFile(file.getAbsolutePath());
  }

}
