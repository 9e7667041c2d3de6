package com.jalvelio.agentframework.selection.filters;

import com.jalvelio.agentservice.selections.FilterManager;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * A named filter defined by wildcard patterns separated by ';' or ',' (e.g. "*.mp3;*.wav"); it lets through the
 * names that match one of them. The filter manager, if any, is told of changes of name and definition.
 */
public class Filter implements FilterI {
  private static final Splitter SPLITTER = Splitter.on(Pattern.compile("[;,]")).trimResults().omitEmptyStrings();
  private static final Joiner JOINER = Joiner.on(';');
  private static final String ILLEGAL_CHARS = "\"<>|";

  private final FilterManager manager;
  private String name;
  private final Set<String> patterns = new LinkedHashSet<>();
  private Passages passages;

  public Filter(final String name, final String definition, final FilterManager manager) {
    this.name = name;
    this.manager = manager;
    addPatterns(definition);
  }

  /** @return true if the spec has at least one pattern and no character that no file name can hold */
  public static boolean isValidFilterSpec(final String spec) {
    if (spec == null || !SPLITTER.split(spec).iterator().hasNext()) return false;
    for (char c : spec.toCharArray()) {
      if (c < ' ' || ILLEGAL_CHARS.indexOf(c) >= 0) return false;
    }
    return true;
  }

  /** @return the spec with the blanks around its patterns removed and ';' between them */
  public static String removeWhiteSpace(final String spec) {
    return spec == null ? null : JOINER.join(SPLITTER.split(spec));
  }

  private void addPatterns(final String definition) {
    if (definition != null) {
      for (String pattern : SPLITTER.split(definition)) patterns.add(pattern);
    }
    passages = null;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public void setName(final String name) {
    String oldName = this.name;
    this.name = name;
    if (manager != null) manager.nameChanged(this, oldName);
  }

  @Override
  public String getDefinition() {
    return patterns.isEmpty() ? null : JOINER.join(patterns);
  }

  @Override
  public void setDefinition(final String definition) {
    patterns.clear();
    addPatterns(definition);
    if (manager != null) manager.definitionChanged(this);
  }

  @Override
  public boolean hasDefinition() {
    return !patterns.isEmpty();
  }

  @Override
  public void mergeDefinition(final String definition) {
    int before = patterns.size();
    addPatterns(definition);
    if (patterns.size() != before && manager != null) manager.definitionChanged(this);
  }

  @Override
  public synchronized Passages getPassages() {
    if (passages == null) passages = new Passages(patterns);
    return passages;
  }

  @Override
  public boolean allowsThrough(final String filename) {
    return getPassages().canPass(filename);
  }

  @Override
  public NativeFilenameFilter getFilenameFilter() {
    if (!hasDefinition()) return null;
    final Passages p = getPassages();
    return new NativeFilenameFilter() {
      @Override
      public boolean accept(final File dir, final String filename) {
        return p.canPass(filename);
      }
    };
  }

  @Override
  public String toString() {
    return name + "=" + getDefinition();
  }

  /**
   * The lock-down filter: the files it lets through are the ones the administrator denies. Its patterns are lower
   * case where names are not case sensitive.
   */
  public static class DefaultDenyingFilter extends Filter {

    public DefaultDenyingFilter(final String name, final String definition, final FilterManager manager) {
      super(name, definition, manager);
    }
  }
}
