package com.jalvelio.agentframework.selection.filters;

import com.jalvelio.selection.WildcardPattern;
import com.jalvelio.util.os.OperatingSystem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The wildcard patterns (* and ?) that let file names through. A pattern without a path separator is matched
 * against the last name of the tested path; a pattern with one against the whole path.
 */
public final class Passages {
  private final List<String> patterns;
  private final boolean caseSensitive;
  private final WildcardPattern namePattern;
  private final WildcardPattern pathPattern;

  /** Passages that compare names by the case rules of the operating system. */
  public Passages(final Collection<String> patterns) {
    this(patterns, OperatingSystem.isCaseSensitive());
  }

  public Passages(final Collection<String> patterns, final boolean caseSensitive) {
    this.patterns = new ArrayList<>(patterns);
    this.caseSensitive = caseSensitive;
    List<String> names = new ArrayList<>();
    List<String> paths = new ArrayList<>();
    for (String pattern : patterns) {
      (pattern.indexOf('/') >= 0 || pattern.indexOf('\\') >= 0 ? paths : names).add(pattern);
    }
    this.namePattern = names.isEmpty() ? null : new WildcardPattern(names.toArray(new String[0]), caseSensitive);
    this.pathPattern = paths.isEmpty() ? null : new WildcardPattern(paths.toArray(new String[0]), caseSensitive);
  }

  /** @return the passages that let through what any of {@code passages} lets through */
  public static Passages union(final Passages... passages) {
    List<String> all = new ArrayList<>();
    boolean caseSensitive = true;
    for (Passages p : passages) {
      if (p != null) {
        all.addAll(p.patterns);
        caseSensitive &= p.caseSensitive;
      }
    }
    return new Passages(all, caseSensitive);
  }

  /** @param filename a file name or path */
  public boolean canPass(final String filename) {
    if (filename == null) return false;
    if (pathPattern != null && pathPattern.isMatch(filename)) return true;
    if (namePattern == null) return false;
    int cut = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf(File.separatorChar));
    return namePattern.isMatch(cut >= 0 && cut < filename.length() - 1 ? filename.substring(cut + 1) : filename);
  }

  @Override
  public String toString() {
    return patterns.toString();
  }
}
