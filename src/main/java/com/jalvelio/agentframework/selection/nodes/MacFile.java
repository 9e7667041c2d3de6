/*
 * A native file of a macOS file system; each constructor passes straight to NativeFile, taking
 * listing information, a bare path with none, or another file's information.
 */
package com.jalvelio.agentframework.selection.nodes;

import com.jalvelio.util.file.FileInfo;

import java.io.File;

/** A file of a macOS file system. */
public class MacFile extends NativeFile {
  private static final long serialVersionUID = 1L;

  public MacFile(final File folder, final String name, final FileInfo info) {
    super(folder, name, info);
  }

  public MacFile(final String path) {
    super(path);
  }

  public MacFile(final String parent, final String name, final NativeFile source) {
    super(parent, name, source);
  }
}
