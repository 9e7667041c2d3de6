/*
 * Searches one local index file for file entries matching a wildcard pattern. The matches are
 * streamed as serialized RestoreSetEntry objects into the task data store as "result.ser". doTask
 * checks the file, opens it through the decoupled stream provider, a DataPackInputStream and an
 * IndexFileInputStream, then hands the query builder to dumpToDisk. dumpToDisk filters, limits,
 * converts and writes the entries, and returns how many it wrote. That count is kept in totalFound
 * and reported by getTaskResultOnSuccess. If reading fails with an IOException, the index file is
 * deleted.
 */
package com.jalvelio.agentservice.search;

import com.jalvelio.agentframework.datapackformat.DataPackInputStream;
import com.jalvelio.agentframework.index.DatedIndexFileInfo;
import com.jalvelio.agentframework.index.IndexInfo;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.restore.RestoreSetEntry;
import com.jalvelio.agentframework.tasks.AbstractServiceTask;
import com.jalvelio.agentframework.tasks.TaskId;
import com.jalvelio.agentframework.tasks.TaskPriority;
import com.jalvelio.agentframework.tasks.dto.SearchSuccess;
import com.jalvelio.agentframework.tasks.dto.TaskSuccessResult;
import com.jalvelio.agentservice.index.IndexFileInputStream;
import com.jalvelio.agentservice.index.IndexFileQueryBuilder;
import com.jalvelio.agentservice.integration.SerializableStreamConverter;
import com.jalvelio.agentservice.logging.BasicTaskLogger;
import com.jalvelio.selection.Pattern;
import com.jalvelio.selection.WildcardPattern;
import com.jalvelio.util.invoke.constructs.IntegerCountIterator;
import com.jalvelio.util.os.OperatingSystem;
import com.jalvelio.util.stream.decoupled.DecoupledStreamProvider;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Iterator;

import org.apache.log4j.Logger;

@TaskId(36)
@TaskPriority(999)
public class SearchCacheTask extends AbstractServiceTask {

    private static final Logger log = Logger.getLogger(SearchCacheTask.class);

    private final MessageBundle messageBundle;
    private final DecoupledStreamProvider decoupledStreamProvider;
    private final File indexFile;
    private final String wildcardPattern;
    private final int resultLimit;
    /**
     * Written only when dumpToDisk finishes; it stays 0 if the file is missing or reading fails or
     * is interrupted.
     */
    private int totalFound;

    /**
     * The four object arguments must not be null; resultLimit is not checked, and a value of 0 or
     * below means no limit.
     */
    public SearchCacheTask(
            MessageBundle messageBundle,
            DecoupledStreamProvider streamProvider,
            File indexFile,
            String wildcardPattern,
            int resultLimit) {
        super(999);

        Preconditions.checkNotNull(messageBundle, "messageBundle");
        Preconditions.checkNotNull(streamProvider, "decoupledStreamProvider");
        Preconditions.checkNotNull(indexFile, "indexFile");
        Preconditions.checkNotNull(wildcardPattern, "wildcardPattern");

        this.messageBundle = messageBundle;
        this.decoupledStreamProvider = streamProvider;
        this.indexFile = indexFile;
        this.wildcardPattern = wildcardPattern;
        this.resultLimit = resultLimit;
    }


    @Override
    public void doTask() {
        final com.jalvelio.agentframework.logging.Logger logger = new BasicTaskLogger(this.progressLog, null);
        MessageFormat searchUsingMessageFormat = new MessageFormat(messageBundle.getString("SEARCH_USING"));
        setTaskMessage(searchUsingMessageFormat.format(new Object[]{this.wildcardPattern}));

        logger.prlog(messageBundle.getString("SEARCH_RESULTS_LOCAL_SEARCH"));

        // Read before the existence check; File.lastModified gives 0 for a missing file, but that
        // case returns below anyway.
        final Date backupDate = new Date(indexFile.lastModified());

        if (!indexFile.exists()) {
            final String search_local_missing = messageBundle.getString("SEARCH_LOCAL_MISSING");
            this.setTaskMessage(search_local_missing);
            logger.logError(search_local_missing);
            logger.prlogErr(search_local_missing);
            // errorCode 1 marks the task as failed, for a missing file here and for read errors
            // below.
            this.errorCode = 1;
            return;
        }

        boolean success = true;
        IndexInfo index = new DatedIndexFileInfo(indexFile, backupDate);

        // Both streams are closed by try-with-resources, inner one first, before any catch block
        // runs.
        try (InputStream stream = new DataPackInputStream(decoupledStreamProvider.getStream(indexFile.length(), new FileInputStream(indexFile)))) {
            try (IndexFileInputStream in = new IndexFileInputStream(stream)) {
                totalFound = dumpToDisk(in.queryBuilder(), index.getDate());
            }
        } catch (InterruptedIOException ex) {
            log.debug("Reading index interrupted", ex);
            Thread.currentThread().interrupt();

        } catch (IOException e) {
            log.error("Failed to search through index file", e);
            final MessageFormat searchErrorMessageFormat = new MessageFormat(messageBundle.getString("SEARCH_LOCAL_FAILED"));
            String search_local_failed = searchErrorMessageFormat.format(new Object[]{e.getMessage()});
            this.setTaskMessage(search_local_failed);
            logger.logError(search_local_failed);
            logger.prlogErr(search_local_failed);
            this.errorCode = 1;
            success = false;
        }

        // Delete the index if there were errors

        if (!success) {
            try {
                // Runs only after an IOException, so a failed read also removes the index file
                // from disk.
                index.delete(true);
            } catch (IOException ex) {
                log.error(String.format("Error deleting index: %s [%s]",
                        index.getAbsolutePath(),
                        index.getDescription()),
                        ex);
            }
        }
    }

	private int dumpToDisk(IndexFileQueryBuilder queryBuilder, Date backupDate) throws IOException {
        // Several patterns may be joined with ';', e.g. "*.doc;*.txt" gives two patterns. Matching
        // follows the operating system's case sensitivity.
        Pattern pattern = new WildcardPattern(this.wildcardPattern.split(";"), OperatingSystem.isCaseSensitive());

        IndexFileQueryBuilder builder = queryBuilder
                .filterFiles()
                .filter(pattern);

        // With resultLimit 100 the builder stops after 100 matches; with 0 every match is
        // returned.
        if (this.resultLimit > 0) {
            builder = builder.limit(this.resultLimit);
        }

        // Transform from IndexRowEntry to RestoreSetEntry
		Iterator<RestoreSetEntry> transformed = builder.build(new RestoreSetEntryTransform(backupDate));
		// Wraps the transformed entries so the number actually written can be read afterwards.
		IntegerCountIterator<RestoreSetEntry> iterator = new IntegerCountIterator<>(transformed);
		SerializableStreamConverter<RestoreSetEntry> converter = new SerializableStreamConverter<>();

		try (OutputStream out = this.getTaskDataStoreProduceHandle().create("result.ser")) {
			// Stream to disk
			converter.writeInternal(iterator, out);
		}

		// Read after writeInternal has consumed the iterator and the output has been closed, so it
		// equals the number of entries written to "result.ser".
		return iterator.getCount();
	}

    @Override
    protected TaskSuccessResult getTaskResultOnSuccess() {
        // Reports the pattern, the limit and totalFound; no date range applies to a local index
        // search, so both dates are null.
        SearchSuccess result = new SearchSuccess();
        result.setSearchPattern(wildcardPattern);
        result.setResultLimit(resultLimit);
        result.setResultCount(totalFound);
        result.setSearchStartDate(null);
        result.setSearchEndDate(null);
        return result;
    }

    /**
     * Nothing to release here, because doTask and dumpToDisk close their streams themselves.
     */
    @Override
    public void doTaskCleanup() {
    }
}
