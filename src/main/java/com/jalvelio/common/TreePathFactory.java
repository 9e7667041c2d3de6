package com.jalvelio.common;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Makes {@link TreePath}s of one file system: names compare case sensitively or not. Paths are split on '/' and,
 * where it is the file separator (Windows), on '\'. An absolute unix path starts with the empty root name, a
 * Windows share path with the share ("\\server\share") as one name.
 */
public class TreePathFactory {

  private static final CharMatcher SPLITTER_CHARS = File.separatorChar == '\\' ? CharMatcher.anyOf("/\\") : CharMatcher.is('/');
  private static final Splitter SPLITTER = Splitter.on(SPLITTER_CHARS);

  private final boolean caseSensitive;

  public TreePathFactory(final boolean caseSensitive) {
    this.caseSensitive = caseSensitive;
  }

  public boolean isCaseSensitive() {
    return caseSensitive;
  }

  /** @return the path of the single (root) name {@code name} */
  public TreePath create(final String name) {
    return new TreePath(ImmutableList.of(name), caseSensitive);
  }

  /** @return the path of the names in {@code path}; empty names other than the first are skipped */
  public TreePath parse(final String path) {
    List<String> elements = new ArrayList<>();
    for (String name : SPLITTER.split(path)) {
      if (elements.isEmpty() || !name.isEmpty()) elements.add(name);
    }
    if (File.separatorChar == '\\' && elements.size() >= 3 && elements.get(0).isEmpty() && path.length() > 1
        && SPLITTER_CHARS.matches(path.charAt(1))) {
      String share = "\\\\" + elements.get(1) + "\\" + elements.get(2);
      elements.subList(0, 3).clear();
      elements.add(0, share);
    }
    return new TreePath(elements, caseSensitive);
  }
}
