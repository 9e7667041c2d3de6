package com.jalvelio.agentservice.filtermodel.user;

import com.jalvelio.agentservice.filtermodel.GlobalFilterRegister;

/**
 * The user's global exclusions: the file types and date of the lock-down file, and the file and folder names of the
 * exclusions file.
 */
public class UserGlobalFilterRegister extends GlobalFilterRegister {
	UserGlobalFilterRegister(boolean caseSensitive) {
		super(caseSensitive);
	}

	void addFile(String name) {
		filePatterns.add(name);
	}

	void addFolder(String name) {
		folderNames.add(name);
	}
}
