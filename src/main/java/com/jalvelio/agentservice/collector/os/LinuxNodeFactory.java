/*
 * Supplies Linux node and file types to the selection framework. register() ties this class to
 * OperatingSystem.LINUX in the NodeFactory registry. Each create method returns the Linux subclass
 * of the requested node or native file, and toNativeFile turns any File into a LinuxFile.
 */
package com.jalvelio.agentservice.collector.os;

import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.nodes.FileSystemNode;
import com.jalvelio.agentframework.selection.nodes.LinuxFile;
import com.jalvelio.agentframework.selection.nodes.NativeFile;
import com.jalvelio.agentframework.selection.nodes.NodeFactory;
import com.jalvelio.util.file.FileInfo;
import com.jalvelio.util.os.OperatingSystem;

import java.io.File;

public class LinuxNodeFactory extends NodeFactory {
  /**
   * Registers the class rather than an instance.
   */
  public static void register() { register(OperatingSystem.LINUX, LinuxNodeFactory.class); }
 
  /**
   * @see NodeFactory#createFileSystemNode(SelectionNode, File)
   */
  public FileSystemNode createFileSystemNode(final SelectionNode parent, final File file) {
    return new LinuxFileSystemNode(parent, file) ;
  }

  /**
   * @see NodeFactory#createFileSystemNode(SelectionNode, String)
   */
  public FileSystemNode createFileSystemNode(final SelectionNode parent, final String filename) {
    return new LinuxFileSystemNode(parent, filename);
  }
  
  /**
   * @see NodeFactory#createNativeFile(File, String, FileInfo)
   */
  public NativeFile createNativeFile(final File folder, final String name, final FileInfo info) {
    return new LinuxFile(folder, name, info);
  }
  
  /**
   * Null is rejected with IllegalArgumentException. A LinuxFile is returned unchanged, and another
   * NativeFile is rebuilt as a LinuxFile from its parent path, name and source file. Any other
   * File is rebuilt from its absolute path, so a relative new File("docs/a.txt") resolves against
   * the working directory.
   */
  public NativeFile toNativeFile(final File file) {
    if (file == null) throw new IllegalArgumentException("Illegal file (null)");
    
    // Already the Linux type, so the same object is returned and no new file is built.
    if (file instanceof LinuxFile) return (LinuxFile) file;
    if (file instanceof NativeFile) return new LinuxFile(file.getParent(), file.getName(), (NativeFile) file);

    return new LinuxFile(file.getAbsolutePath());
  }

}
