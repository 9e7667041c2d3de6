package com.jalvelio.agentframework.mandatoryfiles;

import java.util.List;

/**
 * A plug-in that names files that are always sent whole (never patched): by extension, or by full path.
 */
public interface MandatoryFileProvider {
	/** Extensions without their dot, or null. */
	List<String> getMandatoryExtentionsNoDots();

	/** Full paths, or null. */
	List<String> getMandatoryFullPaths();
}
