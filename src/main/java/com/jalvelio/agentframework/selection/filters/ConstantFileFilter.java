/*
 * A file filter that gives one fixed answer and never looks at the file; the private constructor
 * means only the constants declared here exist.
 */
package com.jalvelio.agentframework.selection.filters;

import java.io.File;
import java.io.FileFilter;

/** File filters with a fixed answer. */
public final class ConstantFileFilter implements FileFilter {
  public static final FileFilter ALWAYS_DENY = new ConstantFileFilter(false);

  private final boolean accept;

  private ConstantFileFilter(final boolean accept) {
    this.accept = accept;
  }

  @Override
  public boolean accept(final File file) {
    return accept;
  }
}
