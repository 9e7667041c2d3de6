package com.jalvelio.agentservice.backup.patching.bin;

import com.jalvelio.agentframework.settings.Settings;
import com.jalvelio.agentframework.settings.UserSetting;

/**
 * Parallel Binary Patch Settings Implementation
 * 
 */
public class ParallelBinaryPatchSettingsImpl implements ParallelBinaryPatchSettings {
	/* Bad match threshold */
	private int badMatchThreshold = 50;
	/*
	 * How many bad blocks in adjacency can break the patching the process
	 */
	private int badBlockThreshold = 30;
	/*
	 * Should we abort patching if there is a "bad block" thats exceeds the
	 * bad block threshold
	 */
	private boolean abortBadPatch = false;

	/**
	 * Keeps the defaults: bad match threshold 50, bad block threshold 30, no abort.
	 */
	public ParallelBinaryPatchSettingsImpl() {
	}

	/**
	 * Reads the same keys that BinaryPatchSwitch.init gives the sequential patcher, so both paths
	 * use equal thresholds.
	 */
	public ParallelBinaryPatchSettingsImpl(Settings settings) {
		this.badBlockThreshold = settings.getInt(UserSetting.PATCH_BAD_BLOCK_THRESHOLD);
		this.badMatchThreshold = settings.getInt(UserSetting.PATCH_BAD_MATCH_THRESHOLD);
		this.abortBadPatch = settings.getBoolean(UserSetting.PATCH_ABORT_BAD);
	}

	public int getBadMatchThreshold() {
		return badMatchThreshold;
	}

	public int getBadBlockThreshold() {
		return badBlockThreshold;
	}

	public boolean isAbortBadPatch() {
		return abortBadPatch;
	}
}
