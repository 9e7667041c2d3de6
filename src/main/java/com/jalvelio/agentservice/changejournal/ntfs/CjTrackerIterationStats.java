/*
 * Immutable result of one tracker iteration: records handled, whole seconds elapsed, and how many
 * of those records were skipped.
 */
package com.jalvelio.agentservice.changejournal.ntfs;

/**
 * CJ iteration stats
 * 
 */
@SuppressWarnings("javadoc")
public final class CjTrackerIterationStats
{
	public final long count, 
					  scanTimeSeconds,
					  skipCount;
	
	public CjTrackerIterationStats(long count, long scanTimeSeconds, long skipCount) {
		super();
		
		this.count = count;
		this.scanTimeSeconds = scanTimeSeconds;
		this.skipCount = skipCount;
	}
}
