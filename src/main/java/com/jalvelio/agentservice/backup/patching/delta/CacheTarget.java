package com.jalvelio.agentservice.backup.patching.delta;

import com.jalvelio.agentframework.index.shared.IndexRowEntryI;
import com.jalvelio.util.stream.Progress;

import java.io.File;
import java.io.IOException;

/**
 * A target for data that makes up a cache; contains a stream of calculated fingerprints
 * and data for new blocks to be transitioned to cache files.
 *
 */
public interface CacheTarget {
    /**
     * Each index entry has its own cache file and produce handle. cleanup reports its work to the
     * given progress.
     */
    File getFileFor(IndexRowEntryI item);

    CacheProduceHandle getProduceHandle(IndexRowEntryI item);

    void cleanup(Progress progress) throws IOException;
}
