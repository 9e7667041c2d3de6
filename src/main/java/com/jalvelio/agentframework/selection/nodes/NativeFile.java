package com.jalvelio.agentframework.selection.nodes;

import com.jalvelio.common.TreePath;
import com.jalvelio.disk.StorageSystemLoader;
import com.jalvelio.scan.Volume;
import com.jalvelio.util.file.FileInfo;
import com.jalvelio.util.os.OperatingSystem;
import com.google.common.base.Joiner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A file of the local file system as the node factory of the operating system makes it; it answers from the
 * information of the directory listing that found it, where there is one.
 */
public abstract class NativeFile extends File {
  private static final long serialVersionUID = 1L;

  private final transient FileInfo info;

  protected NativeFile(final File folder, final String name, final FileInfo info) {
    super(folder, name);
    this.info = info;
  }

  protected NativeFile(final String path) {
    super(path);
    this.info = null;
  }

  protected NativeFile(final String parent, final String name, final NativeFile source) {
    super(parent, name);
    this.info = source != null ? source.getFileInfo() : null;
  }

  /** @return what the directory listing that found the file told of it, or null if it was not listed */
  public FileInfo getFileInfo() {
    return info;
  }

  @Override
  public boolean isDirectory() {
    return info != null ? info.isDirectory() && !info.isLink() : super.isDirectory();
  }

  @Override
  public boolean isFile() {
    return info != null ? !info.isDirectory() && !info.isLink() : super.isFile();
  }

  @Override
  public boolean isHidden() {
    return info != null ? info.isHidden() : super.isHidden();
  }

  @Override
  public long length() {
    return info != null ? info.getFileSize() : super.length();
  }

  /**
   * @return the roots of the local volumes: the drives on Windows, else the mount points of the mounted volumes
   *         (those found until the thread is interrupted, if it is; it stays interrupted)
   */
  public static File[] listRoots() {
    if (OperatingSystem.isWindows()) return File.listRoots();
    List<File> result = new ArrayList<>();
    for (Volume volume : new StorageSystemLoader().load().listVolumes()) {
      if (Thread.currentThread().isInterrupted()) break;
      for (TreePath mountPoint : volume.getMountPoints()) {
        String path = mountPoint.getFullPath(Joiner.on('/'));
        result.add(new File(path.isEmpty() ? "/" : path));
      }
    }
    return result.toArray(new File[result.size()]);
  }
}
