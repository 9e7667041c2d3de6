package com.jalvelio.agentframework.selection.filters;

import com.jalvelio.util.os.OperatingSystem;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.Arrays;

/**
 * A file filter by wildcard patterns, usable as a file chooser filter and as a java.io filter: it accepts the files
 * (and, if asked, folders) whose name matches one of its patterns.
 */
public class StandardFileFilter extends javax.swing.filechooser.FileFilter implements FileFilter {
  private final String description;
  private final boolean matchFiles;
  private final boolean matchFolders;
  private final boolean acceptAllFolders;
  private final Passages passages;

  /**
   * @param description the text a file chooser shows
   * @param matchFiles whether files whose name matches are accepted
   * @param matchFolders whether folders whose name matches are accepted
   * @param ignoreCase whether names match regardless of case (else by the rules of the operating system)
   * @param spec the patterns, separated by ';' or ','
   */
  public StandardFileFilter(final String description, final boolean matchFiles, final boolean matchFolders, final boolean ignoreCase, final String spec) {
    this(description, matchFiles, matchFolders, false, ignoreCase, spec.split("[;,]"));
  }

  private StandardFileFilter(final String description, final boolean matchFiles, final boolean matchFolders, final boolean acceptAllFolders,
      final boolean ignoreCase, final String[] patterns) {
    this.description = description;
    this.matchFiles = matchFiles;
    this.matchFolders = matchFolders;
    this.acceptAllFolders = acceptAllFolders;
    String[] specs = new String[patterns.length];
    for (int i = 0; i < patterns.length; i++) specs[i] = patterns[i].trim();
    this.passages = new Passages(Arrays.asList(specs), !ignoreCase && OperatingSystem.isCaseSensitive());
  }

  /** @return a filter of files and folders by the rule definitions (patterns separated by ';' or ','), or null if none */
  public static FileFilter getInstance(final String name, final String[] definitions) {
    if (definitions == null || definitions.length == 0 || !Filter.isValidFilterSpec(join(definitions))) return null;
    return new StandardFileFilter(name, true, true, false, join(definitions));
  }

  /** @return a filter that accepts the files (never folders) that match the definition */
  public static FileFilter getFileOnlyInstance(final String name, final String definition) {
    return new StandardFileFilter(name, true, false, false, definition);
  }

  /** @return a file chooser filter: the matching files, and every folder to browse into */
  public static StandardFileFilter getFileBrowseInstance(final String description, final String[] patterns) {
    return new StandardFileFilter(description, true, false, true, true, patterns);
  }

  /** @param extensions extensions as ".log" or "*.log" */
  public static StandardFileFilter getExtensionFileInstance(final String description, final String[] extensions) {
    String[] patterns = new String[extensions.length];
    for (int i = 0; i < extensions.length; i++) {
      patterns[i] = extensions[i].startsWith("*") ? extensions[i] : "*" + extensions[i];
    }
    return new StandardFileFilter(description, true, false, false, !OperatingSystem.isCaseSensitive(), patterns);
  }

  /** @return the file with {@code extension} (".csv") appended unless its name already ends with it */
  public static File setDefaultExtension(final File file, final String extension) {
    if (file == null || file.getName().toLowerCase().endsWith(extension.toLowerCase())) return file;
    return new File(file.getPath() + extension);
  }

  private static String join(final String[] definitions) {
    return String.join(";", definitions);
  }

  @Override
  public boolean accept(final File file) {
    if (file.isDirectory()) return acceptAllFolders || (matchFolders && passages.canPass(file.getPath()));
    return matchFiles && passages.canPass(file.getPath());
  }

  /** @return a filter of names in a folder: the names that match the patterns (the file kind is not looked at) */
  public FilenameFilter getFilenameFilter() {
    return new FilenameFilter() {
      @Override
      public boolean accept(final File dir, final String name) {
        return passages.canPass(name);
      }
    };
  }

  @Override
  public String getDescription() {
    return description;
  }
}
