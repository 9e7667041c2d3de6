/*
 * Supplies Windows node and file types to the selection framework. register() ties this class to
 * OperatingSystem.WINDOWS in the NodeFactory registry. createNativeFile also sets whether junction
 * points are allowed, from the current user settings. toNativeFile turns any File into a
 * Win32File.
 */
package com.jalvelio.agentservice.collector.os;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.nodes.FileSystemNode;
import com.jalvelio.agentframework.selection.nodes.NativeFile;
import com.jalvelio.agentframework.selection.nodes.NodeFactory;
import com.jalvelio.agentframework.selection.nodes.Win32File;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.util.file.FileInfo;
import com.jalvelio.util.os.OperatingSystem;

import java.io.File;

public class Win32NodeFactory  extends NodeFactory {
  public static void register() { register(OperatingSystem.WINDOWS, Win32NodeFactory.class); }

  /**
   * @see NodeFactory#createFileSystemNode(SelectionNode, File)
   */
  public FileSystemNode createFileSystemNode(final SelectionNode parent, final File file) {
    return new Win32FileSystemNode(parent, file) ;
  }

  /**
   * @see NodeFactory#createFileSystemNode(SelectionNode, String)
   */
  public FileSystemNode createFileSystemNode(final SelectionNode parent, final String filename) {
    return new Win32FileSystemNode(parent, filename);
  }
  
  /**
   * @see NodeFactory#createNativeFile(File, String, FileInfo)
   */
  public NativeFile createNativeFile(final File folder, final String name, final FileInfo info) {
    Win32File result = new Win32File(folder, name, info);
    
    // Settings are fetched through the Manager singleton on every call, so a changed
    // junction-point setting applies to each file created afterwards.
    UserSettings userSettings = Manager.getInstance().getCoreFactory().getUserSettings();
    result.setAllowJunctionPoints(UserSetting.BACKUP_ENABLE_JUNCTIONPOINTS.getBoolean(userSettings));
    
    return result;
  }
  
  /**
   * Null is rejected with IllegalArgumentException. A Win32File is returned unchanged, and another
   * NativeFile is rebuilt from its parent path, name and source file. Any other File is rebuilt
   * from its absolute path. None of these paths sets the junction-point flag the way
   * createNativeFile does.
   */
  public NativeFile toNativeFile(final File file) {
    if (file == null) throw new IllegalArgumentException("Illegal file (null)");
    
    // Already the Windows type, so the same object is returned with its existing settings.
    if (file instanceof Win32File) return (Win32File) file;
    if (file instanceof NativeFile) return new Win32File(file.getParent(), file.getName(), (NativeFile) file);

    return new Win32File(file.getAbsolutePath());
  }
  
}
