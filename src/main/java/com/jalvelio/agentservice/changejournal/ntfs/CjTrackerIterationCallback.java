package com.jalvelio.agentservice.changejournal.ntfs;

/**
 * Change journal data receiver
 */
public interface CjTrackerIterationCallback
{
	/**
	 * Receives a single change; returning false stops the iteration
	 */
	public boolean receiveChangeData(String fullPath, UsnRecord record);
}
