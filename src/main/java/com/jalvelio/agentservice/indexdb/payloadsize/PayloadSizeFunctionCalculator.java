/*
 * Runs a set of payload size functions over a comparison of the old and new item size indexes,
 * choosing between two walks. It first sums the item counts of both sources, resets progress to
 * that sum and returns early when it is zero. Above the user's progress size threshold it compares
 * directory by directory; otherwise it compares the flat sorted entry lists in one pass. Both
 * walks wrap the functions in a ProgressHandler, so the functions receive the same kinds of
 * callbacks either way.
 */
package com.jalvelio.agentservice.indexdb.payloadsize;

import com.jalvelio.agentframework.backup.BackupException;
import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.index.IndexIterator;
import com.jalvelio.agentframework.index.OldBackupItemId;
import com.jalvelio.agentframework.index.SelectedItemId;
import com.jalvelio.agentframework.index.payloadsize.DirectoryItemSizeEntry;
import com.jalvelio.agentframework.index.payloadsize.NewItemSizeEntry;
import com.jalvelio.agentframework.index.payloadsize.NewItemSizeSource;
import com.jalvelio.agentframework.index.payloadsize.OldItemSizeEntry;
import com.jalvelio.agentframework.index.payloadsize.OldItemSizeSource;
import com.jalvelio.agentframework.settings.Settings;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentservice.indexdb.TableComparer;
import com.jalvelio.util.exceptions.ArgumentNullException;
import com.jalvelio.util.stream.Progress;

import java.io.IOException;

import org.apache.commons.lang3.time.StopWatch;
import org.apache.log4j.Logger;

/**
 * Takes payload size functions and applies them to every item of the old and new index.
 */
public class PayloadSizeFunctionCalculator {
    private static final Logger log = Logger.getLogger(PayloadSizeFunctionCalculator.class);
    private final OldItemSizeSource oldDb;
    private final NewItemSizeSource newDb;
    private final Progress progress;
    private final Settings settings;

    public PayloadSizeFunctionCalculator(OldItemSizeSource oldDb, NewItemSizeSource newDb, Progress progress, Settings settings) {
        this.oldDb = oldDb;
        this.newDb = newDb;
        this.progress = progress;
        this.settings = settings;
    }

    /**
     * Throws on a null array and returns at once for an empty one, before any database is queried
     * or progress is reset.
     */
    public void calculate(PayloadSizeFunction... functions) throws IOException, IndexException, BackupException, InterruptedException {
        if (functions == null) {
            throw new ArgumentNullException("functions");
        }
        if (functions.length == 0) {
            return;
        }
        long fileCount = calculateProgressLimit();
        if (fileCount == 0) {
            return;
        }
        long progressSizeThreshold = settings.getLong(UserSetting.BACKUP_PROGRESS_SIZE_THRESHOLD);
        // A count equal to the threshold still takes the fast path. Example: 300 old plus 500 new
        // items gives 800; with a threshold of 1000 the flat comparison runs, with 500 the
        // directory walk runs.
        if (fileCount > progressSizeThreshold) {
            slowCalculation(fileCount, functions);
        } else {
            fastCalculation(fileCount, functions);
        }
    }

    @SuppressWarnings("Duplicates")
    private void slowCalculation(long fileCount, PayloadSizeFunction[] functions) throws IndexException, IOException, BackupException, InterruptedException {
        if (log.isDebugEnabled()) {
            log.debug("Using slow payload calculation (file count): " + fileCount);
        }
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();

        // Only directory entries are compared at this level; DirectoryPayloadFunctionHandler then
        // loads each directory's own entries, so each nested comparison covers one directory.
        IndexIterator<DirectoryItemSizeEntry<OldBackupItemId>> oldDirectoryEntries = oldDb.getSortedDirectoryEntries();
        IndexIterator<DirectoryItemSizeEntry<SelectedItemId>> newDirectoryEntries = newDb.getSortedDirectoryEntries();

        DirectoryPayloadFunctionHandler directoryPayloadFunctionHandler = new DirectoryPayloadFunctionHandler(
            oldDb,
            newDb,
            new ProgressHandler(progress, functions)
        );
        TableComparer comparer = new TableComparer();
        comparer.compare(oldDirectoryEntries, newDirectoryEntries, directoryPayloadFunctionHandler);
        stopWatch.stop();
        if (log.isDebugEnabled()) {
            log.debug("Payload calculation took: " + stopWatch.toString());
        }
    }

    @SuppressWarnings("Duplicates")
    private void fastCalculation(long fileCount, PayloadSizeFunction[] functions) throws IndexException, IOException, BackupException, InterruptedException {
        if (log.isDebugEnabled()) {
            log.debug("Using fast payload calculation (file count): " + fileCount);
        }
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        // The whole sorted entry lists of both sources are compared in a single TableComparer
        // pass.
        IndexIterator<OldItemSizeEntry<OldBackupItemId>> oldEntries = oldDb.getSortedEntries();
        IndexIterator<NewItemSizeEntry<SelectedItemId>> newEntries = newDb.getSortedEntries();

        TableComparer comparer = new TableComparer();
        comparer.compare(oldEntries, newEntries, new ProgressHandler(progress, functions));
        stopWatch.stop();
        if (log.isDebugEnabled()) {
            log.debug("Payload calculation took: " + stopWatch.toString());
        }
    }

    /**
     * Returns the combined old and new item count and, as a side effect, sets it as the progress
     * limit.
     */
    private long calculateProgressLimit() throws IndexException {
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        long oldItemCount = oldDb.getItemCount();
        long newItemCount = newDb.getItemCount();
        // The total counts each item once per side, matching ProgressHandler, which advances one
        // step for an item on one side and two for a pair, so a pass that visits each item once
        // ends at this value.
        progress.reset(oldItemCount + newItemCount);
        stopWatch.stop();
        if (log.isDebugEnabled()) {
            log.debug("Querying item count for old and new database took: " + stopWatch.toString());
        }
        return oldItemCount + newItemCount;
    }
}
