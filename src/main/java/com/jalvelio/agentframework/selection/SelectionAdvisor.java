package com.jalvelio.agentframework.selection;

/**
 * Plug-in interface telling whether the plug-in includes items in the backup that the selection tree does not show.
 */
public interface SelectionAdvisor {

	/**
	 * True when the plug-in backs up items that the selection tree never shows.
	 */
	boolean extraInvisibleInclusions();
}
