package com.jalvelio.agentframework.selection.filters;

import java.io.FilenameFilter;

/** A filename filter that compares names by the rules (case sensitivity) of the local operating system. */
public interface NativeFilenameFilter extends FilenameFilter {
}
