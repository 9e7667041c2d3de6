package com.jalvelio.agentservice.filtermodel.profile;

import com.jalvelio.agentservice.filtermodel.GlobalFilterRegister;
import com.jalvelio.common.TreePath;

import java.util.ArrayList;
import java.util.List;

/**
 * The storage platform profile's selection: the global exclusions of the profiled lock-down file ("exclusions",
 * "excludedate") and the profiled selections' included and excluded paths.
 */
public class ProfileFilterRegister extends GlobalFilterRegister {

	private final List<TreePath> inclusions = new ArrayList<TreePath>();
	private final List<TreePath> excludedItems = new ArrayList<TreePath>();

	ProfileFilterRegister(boolean caseSensitive) {
		super(caseSensitive);
	}

	public List<TreePath> getInclusions() {
		return inclusions;
	}

	public List<TreePath> getExcludedItems() {
		return excludedItems;
	}
}
