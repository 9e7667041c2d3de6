package com.jalvelio.agentservice.backup.tobackup;

import com.jalvelio.agentframework.index.shared.IndexRowEntryI;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.rez.AppFileTypes;
import com.jalvelio.agentservice.backup.patching.delta.CacheProduceHandle;
import com.jalvelio.agentservice.backup.patching.delta.DeltaBlockFootprintsCalculator;

import java.io.File;

/**
 * Implements the cache data target file for the delta patching algorithm.
 */
public class DeltaPatchCacheTarget extends AbstractCacheTarget
{
    private final DeltaBlockFootprintsCalculator deltaBlockFootprintsCalculator;

    /**
     * Initializes a new instance of the DeltaPatchCacheTarget class.
     *
     * @param messages The messages rendered to the user interface in associated classes.
     * @param toBackupDir The toBackup directory where the cache is saved.
     * @param deltaBlockFootprintsCalculator The calculator used to size and
     * update the cache content.
     */
    public DeltaPatchCacheTarget(MessageBundle messages, File toBackupDir, DeltaBlockFootprintsCalculator deltaBlockFootprintsCalculator) {
        super(messages, toBackupDir, AppFileTypes.FOOTPRINT_FILE);
        this.deltaBlockFootprintsCalculator = deltaBlockFootprintsCalculator;
    }

    @Override
    public CacheProduceHandle getProduceHandle(IndexRowEntryI entry) {
        File file = getFileFor(entry);
        long expectedFileSize = entry.getAssetSize();
        // The produce handle is sized by the footprint file, not by the asset. The calculator
        // derives the footprint size from the expected asset size.
        long expectedFootprintSize = deltaBlockFootprintsCalculator.getFootprintsFileSize(expectedFileSize);
        // The same calculator is passed on, so commit can rewrite the asset size in the footprint
        // file when the actual size differs.
        return new DeltaPatchCacheProduceHandle(file, expectedFootprintSize, deltaBlockFootprintsCalculator);
    }
}
