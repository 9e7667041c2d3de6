package com.jalvelio.agentframework.selection.filters;

/** A named file filter whose definition is a list of wildcard patterns separated by ';' or ','. */
public interface FilterI {

  String getName();

  void setName(String name);

  String getDefinition();

  void setDefinition(String definition);

  boolean hasDefinition();

  /** Adds the patterns of {@code definition} that the filter does not have yet. */
  void mergeDefinition(String definition);

  /** @return true if the file name (or path) matches the definition */
  boolean allowsThrough(String filename);

  Passages getPassages();

  /** @return a filename filter that accepts what this filter lets through, or null if it has no definition */
  NativeFilenameFilter getFilenameFilter();
}
