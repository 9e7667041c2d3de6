/*
 * Fills a fresh profile register on every load. It reads the lock-down patterns and date under the
 * key "exclusions", then the profiled inclusion and exclusion path lists. Each path is parsed with
 * the path factory, whose case sensitivity the register also takes.
 */
package com.jalvelio.agentservice.filtermodel.profile;

import com.jalvelio.agentframework.profiling.ProfiledSelections;
import com.jalvelio.common.TreePathFactory;

import java.io.File;

/**
 * Loads the {@link ProfileFilterRegister} from the profiled lock-down file and the profiled selections.
 */
public class ProfileFilterRegisterLoader {

	private final TreePathFactory treePathFactory;
	private final File profiledLockDownFile;

	public ProfileFilterRegisterLoader(TreePathFactory treePathFactory, File profiledLockDownFile) {
		this.treePathFactory = treePathFactory;
		this.profiledLockDownFile = profiledLockDownFile;
	}

	public ProfileFilterRegister load() {
		ProfileFilterRegister register = new ProfileFilterRegister(treePathFactory.isCaseSensitive());
		register.loadLockDown(profiledLockDownFile, "exclusions");
		ProfiledSelections selections = ProfiledSelections.getInstance();
		for (String path : split(selections.getInclusionsString())) {
			register.getInclusions().add(treePathFactory.parse(path));
		}
		for (String path : split(selections.getExclusionsString())) {
			register.getExcludedItems().add(treePathFactory.parse(path));
		}
		return register;
	}

	private static String[] split(String list) {
		// Trims the list and splits it on ';' with any surrounding spaces, so " a ; b " gives a
		// and b, and a blank list gives no paths.
		return list.trim().isEmpty() ? new String[0] : list.trim().split("\\s*;\\s*");
	}
}
