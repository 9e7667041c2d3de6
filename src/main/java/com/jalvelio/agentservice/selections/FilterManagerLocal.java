package com.jalvelio.agentservice.selections;

import com.jalvelio.agentframework.selection.filters.FilterI;
import com.jalvelio.util.os.OperatingSystem;

/** the local filter manager to do local only stuff */
public class FilterManagerLocal extends FilterManager{

	/** the local filter manager to do local only stuff */
	public FilterManagerLocal()
	{
		// Volume-based comes from the host OS. The exclusions filter is loaded before the
		// constructor returns, so getData() can run at once.
		super(OperatingSystem.isVolumeBased());
		loadExclusionsFilter();
	}

	/**
	 * A local manager has nothing to propagate on renames or definition changes.
	 */
	public void nameChanged(FilterI filter,String oldName){
		// do nothing
	}

	public void definitionChanged(FilterI filter){
		// do nothing
	}
}
