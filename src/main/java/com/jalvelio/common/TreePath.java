package com.jalvelio.common;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * An immutable path of names from a root (a volume, "" for the unix root) down to a node or item. Names are
 * compared case sensitively or not, as told by the {@link TreePathFactory} that made the path.
 */
public final class TreePath implements Comparable<TreePath> {

  private final ImmutableList<String> elements;
  private final boolean caseSensitive;

  TreePath(final List<String> elements, final boolean caseSensitive) {
    Preconditions.checkArgument(!elements.isEmpty(), "empty path");
    this.elements = ImmutableList.copyOf(elements);
    this.caseSensitive = caseSensitive;
  }

  public int getElementCount() {
    return elements.size();
  }

  public String getElement(final int index) {
    return elements.get(index);
  }

  /** @return the last name of the path */
  public String getName() {
    return elements.get(elements.size() - 1);
  }

  public String getFullPath(final Joiner joiner) {
    return joiner.join(elements);
  }

  public Optional<TreePath> getParent() {
    if (elements.size() == 1) return Optional.absent();
    return Optional.of(subPath(0, elements.size() - 1));
  }

  public TreePath getRoot() {
    return elements.size() == 1 ? this : subPath(0, 1);
  }

  /** @return the elements from index {@code from} (inclusive) to {@code to} (exclusive) */
  public TreePath subPath(final int from, final int to) {
    return new TreePath(elements.subList(from, to), caseSensitive);
  }

  public TreePath append(final String name) {
    return new TreePath(ImmutableList.<String>builder().addAll(elements).add(name).build(), caseSensitive);
  }

  public TreePath append(final TreePath path) {
    return new TreePath(ImmutableList.<String>builder().addAll(elements).addAll(path.elements).build(), caseSensitive);
  }

  /** @return this path with its last name replaced by {@code name} */
  public TreePath rename(final String name) {
    return getParent().isPresent() ? getParent().get().append(name) : new TreePath(ImmutableList.of(name), caseSensitive);
  }

  /** @return true if {@code path} lies strictly below this path */
  public boolean isAncestorOf(final TreePath path) {
    if (path.elements.size() <= elements.size()) return false;
    for (int i = 0; i < elements.size(); i++) {
      if (compareNames(elements.get(i), path.elements.get(i)) != 0) return false;
    }
    return true;
  }

  private int compareNames(final String a, final String b) {
    return caseSensitive ? a.compareTo(b) : a.compareToIgnoreCase(b);
  }

  @Override
  public int compareTo(final TreePath other) {
    int n = Math.min(elements.size(), other.elements.size());
    for (int i = 0; i < n; i++) {
      int c = compareNames(elements.get(i), other.elements.get(i));
      if (c != 0) return c;
    }
    return Integer.compare(elements.size(), other.elements.size());
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof TreePath && ((TreePath) o).elements.size() == elements.size() && compareTo((TreePath) o) == 0;
  }

  @Override
  public int hashCode() {
    int hash = 1;
    for (String element : elements) {
      hash = 31 * hash + (caseSensitive ? element : element.toLowerCase()).hashCode();
    }
    return hash;
  }

  @Override
  public String toString() {
    String path = getFullPath(Joiner.on('/'));
    return path.isEmpty() ? "/" : path;
  }
}
