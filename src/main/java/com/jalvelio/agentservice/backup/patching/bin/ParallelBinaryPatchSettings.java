package com.jalvelio.agentservice.backup.patching.bin;

/**
 * Parallel Binary Patch Settings Interface
 * 
 */
public interface ParallelBinaryPatchSettings {
	/**
	 * Thresholds for the parallel patcher.
	 */
	public int getBadMatchThreshold();

	public int getBadBlockThreshold();

	public boolean isAbortBadPatch();
}
