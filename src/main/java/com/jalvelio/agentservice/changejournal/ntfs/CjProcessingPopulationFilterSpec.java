package com.jalvelio.agentservice.changejournal.ntfs;

import com.jalvelio.util.invoke.constructs.Transform;

import java.util.List;

/**
 * ChangeJournaling process population filter conditions
 */
public interface CjProcessingPopulationFilterSpec
{
	/**
	 * Returns a collection of absolute file / folder paths that are excluded from backup
	 */
	public List<String> getExcludedFullPaths();

	/**
	 * Returns a filter condition based on file attributes, date and size
	 */
	public Transform<UsnRecord, Boolean> getExclCondition();

	/**
	 * Is passed population element elligable for iteration processing?
	 * Implementation is responsible for avoiding checking for backup selection twice. 
	 */
	public boolean elligableForInclude(String fullPath, UsnRecord change);
}
