package com.jalvelio.agentframework.mandatoryfiles;

import java.util.List;

/**
 * A plug-in that names its mandatory patch files (kept in the cache, so that their changes go as patches): by extension, or by full path.
 */
public interface MandatoryFileProvider {
	/** Extensions without their dot, or null. */
	List<String> getMandatoryExtentionsNoDots();

	/** Full paths, or null. */
	List<String> getMandatoryFullPaths();
}
