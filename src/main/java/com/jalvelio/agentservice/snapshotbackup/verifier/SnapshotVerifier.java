/*
 * Verifies a snapshot dump directory against its index in two passes over the index file. The
 * first pass sums the compressed payload sizes to set the overall progress total. The second hands
 * each entry to a verifying operation and then reads back its error count. Both passes run through
 * forEachIndexEntry, which parses the index afresh, tests the interrupt flag before each entry and
 * stops once the operation returns false. Interruptions reach the caller as InterruptedException,
 * while other I/O failures are logged and give false.
 */
package com.jalvelio.agentservice.snapshotbackup.verifier;

import com.jalvelio.agentframework.index.shared.IndexRowEntryI;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentservice.snapshotbackup.SnapshotDumpFileAccessor;
import com.jalvelio.agentservice.snapshotbackup.SnapshotDumpIndexFileParser;
import com.jalvelio.util.stream.Progress;
import com.jalvelio.util.stream.ProgressMessageSource;
import com.jalvelio.util.stream.SplitProgress;
import com.jalvelio.util.stream.decoupled.DecoupledStreamProvider;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.text.MessageFormat;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class SnapshotVerifier {

    /**
     * Diagnostic log4j logger, separate from the injected framework logger that receives the
     * localized bundle messages.
     */
    private static final Logger log = Logger.getLogger(SnapshotVerifier.class);

    private final com.jalvelio.agentframework.logging.Logger logger;
    private final MessageBundle messageBundle;

    private final ProgressMessageSource progressMessageSource;
    /**
     * Overall progress: its total comes from the size pass, and the verifying operation advances
     * it per entry.
     */
    private final SplitProgress progress;
    private final Progress currentProgress;

    private final DecoupledStreamProvider decoupledStreamProvider;

    public SnapshotVerifier(final com.jalvelio.agentframework.logging.Logger logger, final MessageBundle messageBundle,
            final ProgressMessageSource progressMessageSource, final SplitProgress progress, final Progress currentProgress, DecoupledStreamProvider decoupledStreamProvider) {
        this.messageBundle = messageBundle;
        this.progressMessageSource = progressMessageSource;
        this.logger = logger;
        this.progress = progress;
        this.currentProgress = currentProgress;
        this.decoupledStreamProvider = decoupledStreamProvider;
    }

    /**
     * Verifies the snapshot.
     * 
     * @param snapshotDirectory the snapshot dump directory
     * @param encryptionKey the key used to decrypt the snapshot
     * @return true if no errors were found
     * @throws InterruptedException If the verification is interrupted.
     */
    public boolean verify(final File snapshotDirectory, final String encryptionKey) throws InterruptedException {
        if (log.isDebugEnabled()) {
            log.debug(String.format("Verifying snapshot: %s", snapshotDirectory));
        }

        //Lets check both cases.
        File indexFile = new File(snapshotDirectory, "Index.dat");
        // Falls back to the lowercase name index.dat on file systems where case matters.
        if (!indexFile.exists()) {
            indexFile = new File(snapshotDirectory, "Index.dat".toLowerCase());
        }

        logger.prlog(messageBundle.getString("SNAPSHOT_VERIFY_Started"));
        logger.logInfo(messageBundle.getString("SNAPSHOT_VERIFY_Started"));

        progress.setMessage(messageBundle.getString("SNAPSHOT_VERIFY_Calculate_size"));
        progress.reset(0L); //Will compute actual size later.
        final TotalSnapshotSizeOperation countOperation = new TotalSnapshotSizeOperation();
        try {
            forEachIndexEntry(indexFile, encryptionKey, new FilterOperation(countOperation));
        } catch (InterruptedIOException ex) {
            final InterruptedException tmp = new InterruptedException("Calculating snapshot size interrupted.");
            tmp.initCause(ex);
            throw tmp;
        } catch (IOException ex) {
            final String msg = messageBundle.getString("SNAPSHOT_VERIFY_Calculate_size_failed");
            log.error(msg, ex);
            logger.logError(msg, ex);
            return false;
        }
        // Now sized by the real total; for example, entries of 100, 200 and 50 compressed bytes
        // give 350.
        progress.reset(countOperation.getSizeBytes());
        if (log.isDebugEnabled()) {
            log.debug(String.format("Snapshot size: %d", countOperation.getSizeBytes()));
        }

        // From here on, the progress message comes from the supplied source instead of the fixed
        // size-calculation text.
        progress.setMessageSource(progressMessageSource);

        //Verify the snapshot.
        final VerifySnapshotEntryOperation verifyOperation = new VerifySnapshotEntryOperation(
                snapshotDirectory,
                encryptionKey,
                logger,
                messageBundle,
                progress,
                currentProgress,
                decoupledStreamProvider);

        try {
            // Verification pass; the operation stops the walk at the first entry that is missing
            // or unreadable, or that has a CRC or size mismatch.
            forEachIndexEntry(indexFile, encryptionKey, new FilterOperation(verifyOperation));
        } catch (InterruptedIOException ex) {
            final InterruptedException tmp = new InterruptedException("Verifying snapshot entries interrupted.");
            tmp.initCause(ex);
            throw tmp;
        } catch (IOException ex) {
            final String msg = messageBundle.getString("SNAPSHOT_VERIFY_Validation_failed");
            log.error(msg, ex);
            logger.logError(msg, ex);
            return false;
        }

        // Hash mismatches are counted without stopping the walk, so a count above one means hash
        // mismatches, possibly plus one stopping error.
        final int errorCount = verifyOperation.getErrorCount();
        if (errorCount == 0) {
            final String msg = messageBundle.getString("SNAPSHOT_VERIFY_Completed");
            log.info(msg);
            return true;
        } else {
            final String msg;
            if (errorCount == 1) {
                msg = messageBundle.getString("SNAPSHOT_VERIFY_Error_found");
            } else {
                // Counts above one are formatted into the plural message; for example, 3 is passed
                // as its single argument.
                msg = MessageFormat.format(messageBundle.getString("SNAPSHOT_VERIFY_Errors_found"), errorCount);
            }
            log.error(msg);
            logger.prlogErr(msg);
            return false;
        }
    }

    /**
     * Calls operaton for each entry in the index until it returns false.
     * 
     * @param indexFile the index file of the snapshot
     * @param encryptionKey the key used to decrypt the index
     * @param operation the operation to perform on each entry
     * @throws IOException
     * @throws InterruptedIOException If the iteration is interrupted.
     */
    private void forEachIndexEntry(final File indexFile, final String encryptionKey, final InterruptableOperation<IndexRowEntryI> operation) throws IOException {
        // Each call builds its own parser and closes it in finally, so the two passes share no
        // iterator state.
        try {
            final SnapshotDumpIndexFileParser parser = new SnapshotDumpIndexFileParser(
                    indexFile,
                    new SnapshotDumpFileAccessor(encryptionKey));
            try {
                final Iterator<IndexRowEntryI> iterator = parser.iterator();
                while (iterator.hasNext()) {
                    // Thread.interrupted clears the flag while testing it; the exception is caught
                    // below together with any thrown by the operation.
                    if (Thread.interrupted()) {
                        throw new java.lang.InterruptedException("Snapshot verification interrupted.");
                    }
                    final IndexRowEntryI entry = iterator.next();
                    if (!operation.perform(entry)) {
                        break;
                    }
                }
            } finally {
                parser.close();
            }
        } catch (InterruptedException ex) {
            final InterruptedIOException tmp = new InterruptedIOException("Snapshot verification interrupted.");
            tmp.initCause(ex);
            throw tmp;
        }
    }
}
