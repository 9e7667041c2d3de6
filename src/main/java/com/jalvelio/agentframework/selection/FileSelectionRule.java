package com.jalvelio.agentframework.selection;

import java.io.FileFilter;

/**
 * A rule matching files.
 */
public interface FileSelectionRule extends SelectionRule {

	FileFilter getFileFilter();
}
