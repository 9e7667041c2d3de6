/*
 * Collects per-run statistics and an index model, combines them with fixed dependencies, and
 * builds one cache updater per call. The snapshot flag is read from the backup target at build
 * time.
 */
package com.jalvelio.agentservice.backup.cacheupdate;

import com.jalvelio.agentframework.backup.BackupStats;
import com.jalvelio.agentframework.index.IndexModel;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.logging.Logger;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentservice.backup.BackupProcessState;
import com.jalvelio.agentservice.backup.BackupTarget;

public class BackupProcessCacheUpdaterBuilderImpl implements BackupProcessCacheUpdaterBuilder {

    private final Logger logger;
    private final MessageBundle logMessages;
    private final UserSettings userSettings;
    private final BackupTarget backupTarget;
    private final CacheUpdaterBuilder updaterBuilder;
    private final BackupProcessState state;

    private BackupStats statistics;
    private IndexModel indexModel;

    public BackupProcessCacheUpdaterBuilderImpl(Logger logger, MessageBundle logMessages, UserSettings userSettings, BackupTarget backupTarget, CacheUpdaterBuilder updaterBuilder, BackupProcessState state) {
        this.logger = logger;
        this.logMessages = logMessages;
        this.userSettings = userSettings;
        this.backupTarget = backupTarget;
        this.updaterBuilder = updaterBuilder;
        this.state = state;
        // Resetting here gives the first build fresh statistics and leaves the index model unset.
        reset();
    }

    @Override
    public BackupProcessCacheUpdaterBuilder setStatistics(BackupStats statistics) {
        this.statistics = statistics;
        return this;
    }

    @Override
    public BackupProcessCacheUpdaterBuilder setIndexModel(IndexModel indexModel) {
        this.indexModel = indexModel;
        return this;
    }

    @Override
    public BackupProcessCacheUpdaterBuilder reset() {
        // A new stats object, not a cleared one, so an updater built earlier keeps its own
        // instance.
        statistics = new BackupStats();
        indexModel = null;
        return this;
    }

    @Override
    public BackupProcessCacheUpdater build() {
        // The index model has no default, so build fails until setIndexModel is called after every
        // reset or build.
        if(indexModel == null) throw new IllegalArgumentException("indexModel not set");

        BackupProcessCacheUpdater updater = new BackupProcessCacheUpdaterImpl(logger, logMessages, userSettings, updaterBuilder, state, backupTarget.isSnapshot(), statistics, indexModel);
        // Resetting after each build means the next updater needs a new index model and gets fresh
        // statistics unless others are set.
        reset();
        return updater;
    }
}
