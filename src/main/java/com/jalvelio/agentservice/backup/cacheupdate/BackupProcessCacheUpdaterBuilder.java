/*
 * Fluent builder contract: statistics and index model are set, then build creates the updater, and
 * reset restores the starting values.
 */
package com.jalvelio.agentservice.backup.cacheupdate;

import com.jalvelio.agentframework.backup.BackupStats;
import com.jalvelio.agentframework.index.IndexModel;

public interface BackupProcessCacheUpdaterBuilder {

    BackupProcessCacheUpdaterBuilder setStatistics(BackupStats statistics);

    BackupProcessCacheUpdaterBuilder setIndexModel(IndexModel indexModel);

    BackupProcessCacheUpdaterBuilder reset();

    BackupProcessCacheUpdater build();

}
