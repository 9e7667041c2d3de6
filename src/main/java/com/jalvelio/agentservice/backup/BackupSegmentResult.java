package com.jalvelio.agentservice.backup;

/**
 * Outcome of processing one segment; only Continue asks the caller to run another segment.
 */
public enum BackupSegmentResult {

	/**
	 * Last backup or part of a segmented backup succeeded.
	 */
	Success,

	/**
	 * Process has to load a next backup segment.
	 * Keeps statistics summary from segmented backup till now.
	 */
	Continue,

	/**
	 * Interrupted, cancelled or failed.
	 * Keeps statistics summary from segmented backup till now.
	 */
	Stop
}
