/*
 * Builds a fresh UserGlobalFilterRegister from two files on each load call. The lock-down file
 * comes first, through the register's own loadLockDown with the key "filetypes". Then the folder
 * and file names of the exclusions XML file are added. The three constructor values are fixed, so
 * repeated loads reread the same files.
 */
package com.jalvelio.agentservice.filtermodel.user;

import com.jalvelio.agentframework.gui.optionsdialog.ExcludedList;

import java.io.File;

/**
 * Loads the {@link UserGlobalFilterRegister} from the lock-down file ("filetypes", "excludedate") and the exclusions
 * file.
 */
public class UserGlobalFilterRegisterLoader {

	private final boolean caseSensitive;
	private final File lockDownFile;
	private final File exclusionsXmlFile;

	public UserGlobalFilterRegisterLoader(boolean caseSensitive, File lockDownFile, File exclusionsXmlFile) {
		this.caseSensitive = caseSensitive;
		this.lockDownFile = lockDownFile;
		this.exclusionsXmlFile = exclusionsXmlFile;
	}

	/**
	 * Each call makes a new register, so exclusions removed from either file since the last call
	 * do not carry over.
	 */
	public UserGlobalFilterRegister load() {
		UserGlobalFilterRegister register = new UserGlobalFilterRegister(caseSensitive);
		// The lock-down entries go in before the exclusions-file names; both end up in the same
		// register.
		register.loadLockDown(lockDownFile, "filetypes");
		ExcludedList exclusions = new ExcludedList(exclusionsXmlFile);
		// Folder names are added before file names; each list is read from the ExcludedList built
		// on the given XML file.
		for (String folder : exclusions.getExcludedDirs()) {
			register.addFolder(folder);
		}
		for (String file : exclusions.getExcludedFiles()) {
			register.addFile(file);
		}
		return register;
	}
}
