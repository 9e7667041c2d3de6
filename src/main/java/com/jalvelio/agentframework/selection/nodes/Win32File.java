package com.jalvelio.agentframework.selection.nodes;

import com.jalvelio.util.file.FileInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.attribute.BasicFileAttributes;

/** A file of a Windows file system; junction points are folders only where the user allows them. */
public class Win32File extends NativeFile {
  private static final long serialVersionUID = 1L;

  private boolean allowJunctionPoints = true;

  public Win32File(final File folder, final String name, final FileInfo info) {
    super(folder, name, info);
  }

  public Win32File(final String path) {
    super(path);
  }

  public Win32File(final String parent, final String name, final NativeFile source) {
    super(parent, name, source);
    if (source instanceof Win32File) allowJunctionPoints = ((Win32File) source).allowJunctionPoints;
  }

  public void setAllowJunctionPoints(final boolean allowJunctionPoints) {
    this.allowJunctionPoints = allowJunctionPoints;
  }

  /** @return true for a junction point: a directory reparse point that is not a symbolic link */
  public boolean isJunctionPoint() {
    try {
      BasicFileAttributes attrs = Files.readAttributes(toPath(), BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
      return attrs.isDirectory() && attrs.isOther();
    } catch (IOException e) {
      return false;
    }
  }

  @Override
  public boolean isDirectory() {
    return super.isDirectory() && (allowJunctionPoints || !isJunctionPoint());
  }
}
