/*
 * A native file of a Linux file system; each constructor passes straight to NativeFile, taking
 * listing information, a bare path with none, or another file's information.
 */
package com.jalvelio.agentframework.selection.nodes;

import com.jalvelio.util.file.FileInfo;

import java.io.File;

/** A file of a Linux file system. */
public class LinuxFile extends NativeFile {
  private static final long serialVersionUID = 1L;

  public LinuxFile(final File folder, final String name, final FileInfo info) {
    super(folder, name, info);
  }

  public LinuxFile(final String path) {
    super(path);
  }

  public LinuxFile(final String parent, final String name, final NativeFile source) {
    super(parent, name, source);
  }
}
