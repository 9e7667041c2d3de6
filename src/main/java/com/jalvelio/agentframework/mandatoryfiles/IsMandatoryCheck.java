package com.jalvelio.agentframework.mandatoryfiles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Tells whether a file is on the user's list of mandatory files (files that always keep their cache copy, so that their changes go as patches).
 */
public class IsMandatoryCheck {

	private final List<String> sortedFiles;

	private IsMandatoryCheck(List<String> sortedFiles) {
		this.sortedFiles = sortedFiles;
	}

	public static IsMandatoryCheck create(List<String> mandatoryFiles) {
		List<String> sorted = new ArrayList<String>(mandatoryFiles == null ? Collections.<String>emptyList() : mandatoryFiles);
		Collections.sort(sorted);
		return new IsMandatoryCheck(sorted);
	}

	public boolean isMandatory(String fullPath) {
		return fullPath != null && Collections.binarySearch(sortedFiles, fullPath) >= 0;
	}
}
