/*
 * Fluent builder contract for a cache updater. Each setter returns the builder for chaining, reset
 * restores defaults, and build produces the configured updater.
 */
package com.jalvelio.agentservice.backup.cacheupdate;

import com.jalvelio.agentframework.backup.BackupStats;
import com.jalvelio.agentservice.backup.patching.delta.CacheTarget;
import com.jalvelio.agentservice.backup.payload.ConsumeablePayload;

import java.util.List;

public interface CacheUpdaterBuilder {
	public CacheUpdaterBuilder setMandatoryFiles(List<String> mandatoryFiles);

	public CacheUpdaterBuilder setStatistics(BackupStats stats);

	public CacheUpdaterBuilder setDeleteTempFiles(boolean delete);

	public CacheUpdaterBuilder setPayload(ConsumeablePayload payloadTarget);

	public CacheUpdaterBuilder setDeltaPatchTemporaryCacheTarget(CacheTarget deltaPatchTemporaryCacheTarget);

	public CacheUpdaterBuilder setBinaryPatchTemporaryCacheTarget(CacheTarget binaryPatchTemporaryCacheTarget);

	public CacheUpdaterBuilder reset();

	public CacheUpdater build();
}
