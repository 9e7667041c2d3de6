/*
 * Marks a link entry as a symbolic link; ScanLink stores the path, target, time and extras.
 */
package com.jalvelio.scan;

import com.jalvelio.common.TreePath;
import com.jalvelio.index.ExtraMap;

/** A symbolic link. */
public class ScanSymLink extends ScanLink {

  public ScanSymLink(final TreePath path, final String target, final long modified, final ExtraMap extra) {
    super(path, target, modified, extra);
  }
}
