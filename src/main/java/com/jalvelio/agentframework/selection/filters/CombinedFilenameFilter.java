/*
 * Combines name filters by OR: the loop returns true at the first filter that accepts, so an empty
 * array accepts nothing.
 */
package com.jalvelio.agentframework.selection.filters;

import java.io.File;

/** Accepts a name that any of its filters accepts. */
public class CombinedFilenameFilter implements NativeFilenameFilter {
  private final NativeFilenameFilter[] filters;

  public CombinedFilenameFilter(final NativeFilenameFilter[] filters) {
    // The array is copied so later changes to the caller's array do not change the filter.
    this.filters = filters.clone();
  }

  @Override
  public boolean accept(final File dir, final String name) {
    for (NativeFilenameFilter filter : filters) {
      if (filter.accept(dir, name)) return true;
    }
    return false;
  }
}
