package com.jalvelio.agentframework.selection.filters;

import com.jalvelio.util.os.OperatingSystem;

/** Accepts the files (not folders) whose name ends with an extension such as ".log". */
public class ExtensionFileFilter extends StandardFileFilter {

  public ExtensionFileFilter(final String extension, final String description) {
    super(description, true, false, !OperatingSystem.isCaseSensitive(), "*" + extension);
  }
}
