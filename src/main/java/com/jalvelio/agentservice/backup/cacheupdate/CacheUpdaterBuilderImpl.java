/*
 * Holds the fixed cache, file-system, stream and progress dependencies for building cache
 * updaters. It also holds per-run settings that callers overwrite through chained setters. Reset
 * restores only the mandatory files, statistics and temp-file flag. The payload and both cache
 * targets keep their last values across reset and build. Build does not reset, so repeated builds
 * reuse the current settings.
 */
package com.jalvelio.agentservice.backup.cacheupdate;

import com.jalvelio.agentframework.backup.BackupStats;
import com.jalvelio.agentframework.cache.UpdateableFileCache;
import com.jalvelio.agentframework.datapackformat.DataPackStreamBuilderFactory;
import com.jalvelio.agentframework.logging.Logger;
import com.jalvelio.agentservice.backup.patching.delta.CacheTarget;
import com.jalvelio.agentservice.backup.patching.delta.DeltaBlockAlgorithmProvider;
import com.jalvelio.agentservice.backup.payload.ConsumeablePayload;
import com.jalvelio.agentservice.filesystem.FileSystem;
import com.jalvelio.util.stream.Progress;
import com.jalvelio.util.stream.decoupled.DecoupledStreamProvider;

import java.util.ArrayList;
import java.util.List;

public final class CacheUpdaterBuilderImpl implements CacheUpdaterBuilder {

    private final Logger logger;
    private final Progress totalProgress;
    private final Progress currentProgress;
    private final FileSystem cacheFileSystem;
    private final UpdateableFileCache fileCache;
    private final DecoupledStreamProvider decoupledStreamProvider;
    private final DataPackStreamBuilderFactory cacheOutputDataPackStreamBuilderFactory;
    /**
     * These three fields are not touched by reset and stay null until their setters are called.
     */
    private ConsumeablePayload payload;
    private CacheTarget deltaPatchTemporaryCacheTarget;
    private CacheTarget binaryPatchTemporaryCacheTarget;
    /**
     * The builder owns this list and copies caller lists into it instead of keeping the caller's
     * reference.
     */
    private final List<String> mandatoryFiles = new ArrayList<>();
    private BackupStats stats;
    private boolean deleteTempFiles;
    private final DeltaBlockAlgorithmProvider deltaBlockAlgorithmProvider;

    public CacheUpdaterBuilderImpl(Logger logger, Progress totalProgress, Progress currentProgress, FileSystem cacheFileSystem, UpdateableFileCache fileCache, DecoupledStreamProvider decoupledStreamProvider, DataPackStreamBuilderFactory cacheOutputDataPackStreamBuilderFactory, DeltaBlockAlgorithmProvider deltaBlockAlgorithmProvider) {
        this.logger = logger;
        this.totalProgress = totalProgress;
        this.currentProgress = currentProgress;
        this.cacheFileSystem = cacheFileSystem;
        this.fileCache = fileCache;
        this.decoupledStreamProvider = decoupledStreamProvider;
        this.cacheOutputDataPackStreamBuilderFactory = cacheOutputDataPackStreamBuilderFactory;
        this.deltaBlockAlgorithmProvider = deltaBlockAlgorithmProvider;
        reset();
    }

    @Override
    public CacheUpdaterBuilder reset() {
        // The payload and cache targets are deliberately left as they are here. The default is to
        // delete temp files.
        mandatoryFiles.clear();
        stats = new BackupStats();
        deleteTempFiles = true;
        return this;
    }

    @Override
    public CacheUpdaterBuilder setMandatoryFiles(List<String> mandatoryFiles) {
        // Replaces rather than appends. ArrayList.addAll throws NullPointerException for a null
        // argument, so null input fails here after the old list has already been cleared.
        this.mandatoryFiles.clear();
        this.mandatoryFiles.addAll(mandatoryFiles);
        return this;
    }

    @Override
    public CacheUpdaterBuilder setStatistics(BackupStats stats) {
        this.stats = stats;
        return this;
    }

    @Override
    public CacheUpdaterBuilder setDeleteTempFiles(boolean delete) {
        this.deleteTempFiles = delete;
        return this;
    }

    @Override
    public CacheUpdaterBuilder setPayload(ConsumeablePayload payloadTarget) {
        this.payload = payloadTarget;
        return this;
    }
    @Override
    public CacheUpdaterBuilder setDeltaPatchTemporaryCacheTarget(CacheTarget cacheTarget) {
        this.deltaPatchTemporaryCacheTarget = cacheTarget;
        return this;
    }

    @Override
    public CacheUpdaterBuilder setBinaryPatchTemporaryCacheTarget(CacheTarget cacheTarget) {
        this.binaryPatchTemporaryCacheTarget = cacheTarget;
        return this;
    }

    @Override
    public CacheUpdater build() {
        // The updater receives the builder's own mandatory-file list object, which later reset or
        // setMandatoryFiles calls on this builder clear and refill.
        CacheUpdater cacheUpdater = new CacheUpdater(logger, totalProgress, currentProgress, mandatoryFiles, stats, deleteTempFiles, cacheFileSystem, fileCache, decoupledStreamProvider, cacheOutputDataPackStreamBuilderFactory, deltaPatchTemporaryCacheTarget, binaryPatchTemporaryCacheTarget, deltaBlockAlgorithmProvider);
        // The payload is supplied through a setter after construction rather than through the
        // constructor.
        cacheUpdater.setPayload(payload);
        return cacheUpdater;
    }
}
