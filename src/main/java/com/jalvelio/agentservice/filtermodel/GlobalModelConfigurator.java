/*
 * Turns a register's file patterns, folder names and exclusion date into global exclusions of the
 * given editor. Name matching follows the register's case sensitivity.
 */
package com.jalvelio.agentservice.filtermodel;

import com.jalvelio.agentservice.selectionmodel.SelectionModelConfigurator;
import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.selection.ItemTimeFilter;
import com.jalvelio.selection.NodeNameFilter;
import com.jalvelio.selection.StandardSelectionEditor;
import com.jalvelio.selection.WildcardPattern;

/**
 * Puts the exclusions of a {@link GlobalFilterRegister} into a selection editor as global rules.
 */
public abstract class GlobalModelConfigurator implements SelectionModelConfigurator {

	protected void configure(StandardSelectionEditor editor, GlobalFilterRegister register) {
		boolean caseSensitive = register.isCaseSensitive();
		if (!register.getFilePatterns().isEmpty()) {
			// All file patterns share one filter, and an empty list adds none.
			editor.excludeGlobalItem(new ItemNameFilter(new WildcardPattern(
					register.getFilePatterns().toArray(new String[0]), caseSensitive)));
		}
		for (String folder : register.getFolderNames()) {
			// Each folder name gets a node filter of its own.
			editor.excludeGlobalNode(new NodeNameFilter(new WildcardPattern(folder, caseSensitive)));
		}
		// For a date read by loadLockDown, which parses to midnight, the filter gets the time one
		// millisecond before that midnight.
		if (register.getExclusionDate().isPresent()) {
			// files modified before the date are excluded
			editor.excludeGlobalItem(new ItemTimeFilter(register.getExclusionDate().get().getTime() - 1));
		}
	}
}
