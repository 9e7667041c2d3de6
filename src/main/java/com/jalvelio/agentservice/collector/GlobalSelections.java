package com.jalvelio.agentservice.collector;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.gui.optionsdialog.ExcludedList;
import com.jalvelio.agentframework.selection.GlobalFileSelectionRule;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentservice.settings.MandatoryFilesPersist;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The rules that hold for every backup set: the user's global exclusions (files and folders by name, from the
 * exclusions list) and the mandatory files (always included).
 */
public class GlobalSelections {

	private static final GlobalSelections INSTANCE = new GlobalSelections();

	private GlobalSelections() {
	}

	public static GlobalSelections getInstance() {
		return INSTANCE;
	}

	/**
	 * The rule excluding the globally excluded files and folders, or null if there are none.
	 */
	public GlobalFileSelectionRule getGlobalExclusionsRule() {
		ExcludedList excluded = ExcludedList.getInstance();
		Set<String> files = names(excluded.getExcludedFiles());
		Set<String> folders = names(excluded.getExcludedDirs());
		if (files.isEmpty() && folders.isEmpty()) {
			return null;
		}
		return new ExactMatchExclusionRule("Global exclusions", NodeFlag.USER, NodeFlag.EXCLUDED, files, folders);
	}

	/**
	 * The rule including the mandatory files, or null if there are none.
	 */
	public GlobalFileSelectionRule getMandatoryFileRule() {
		Set<String> files = names(MandatoryFilesPersist.loadAndSortMandatoryFileList(
				Manager.getInstance().getCoreFactory().getUserSettings()));
		if (files.isEmpty()) {
			return null;
		}
		return new ExactMatchExclusionRule("Mandatory files", NodeFlag.ADMINISTRATOR, NodeFlag.INCLUDED, files, new TreeSet<String>());
	}

	private static Set<String> names(List<String> paths) {
		Set<String> result = new TreeSet<String>();
		if (paths != null) {
			for (String path : paths) {
				result.add(new File(path).getName());
			}
		}
		return result;
	}
}
