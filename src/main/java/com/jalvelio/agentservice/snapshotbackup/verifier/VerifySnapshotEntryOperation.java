/*
 * Checks one index entry against its stored file and keeps the verifier's running error count.
 * perform locates the file in a bucket directory named by the first two hex characters of the
 * entry's name hash. check then reads the file through decryption, a CRC32 and a
 * DataPackInputStream into a byte counter and an optional digest, and perform compares those
 * measurements with the index entry. The shared progress gets resetCurrent per entry,
 * commitCurrent after a full read and skipCurrent when the file is missing or unreadable.
 * Returning false asks the walk over the index to stop.
 */
package com.jalvelio.agentservice.snapshotbackup.verifier;

import com.jalvelio.agentframework.datapackformat.DataPackInputStream;
import com.jalvelio.agentframework.index.shared.IndexRowEntryI;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentservice.security.Ciphers;
import com.jalvelio.util.stream.CounterInputStream;
import com.jalvelio.util.stream.CounterOutputStream;
import com.jalvelio.util.stream.NullStreams;
import com.jalvelio.util.stream.Progress;
import com.jalvelio.util.stream.SplitProgress;
import com.jalvelio.util.stream.decoupled.DecoupledStreamProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import org.apache.log4j.Logger;

class VerifySnapshotEntryOperation implements InterruptableOperation<IndexRowEntryI> {

    private static final Logger log = Logger.getLogger(VerifySnapshotEntryOperation.class);

    private final File snapshotDirectory;
    private final String encryptionKey;
    private final com.jalvelio.agentframework.logging.Logger logger;
    private final MessageBundle messageBundle;

    private final SplitProgress progress;
    private final Progress currentProgress;

    private final DecoupledStreamProvider decoupledStreamProvider;

    /**
     * Incremented once per failed entry and never reset, so one instance serves one verification
     * pass.
     */
    private int errorCount;

    VerifySnapshotEntryOperation(final File snapshotDirectory, final String encryptionKey, final com.jalvelio.agentframework.logging.Logger logger, final MessageBundle messageBundle, final SplitProgress progress,
            final Progress currentProgress, final DecoupledStreamProvider decoupledStreamProvider) {
        this.snapshotDirectory = snapshotDirectory;
        this.encryptionKey = encryptionKey;
        this.logger = logger;
        this.messageBundle = messageBundle;

        this.progress = progress;
        this.currentProgress = currentProgress;

        this.decoupledStreamProvider = decoupledStreamProvider;
    }

    /**
     * Gets the number of errors encountered during verification.
     * 
     * @return the number of errors
     */
    public int getErrorCount() {
        return errorCount;
    }

    /**
     * Returns false after the first failed check except a hash mismatch, which is counted and
     * logged but lets the walk continue.
     */
    public boolean perform(final IndexRowEntryI entry) throws InterruptedException {
        currentProgress.setMessage(entry.getName());
        // Sizes this entry's share of the overall progress by its compressed payload, the same
        // quantity the size pass summed.
        progress.resetCurrent(entry.getCompressedPayloadSize());

        //Check the directory.
        final String nameHash = entry.getNameHashAsHex();
        // Files are bucketed by hash prefix; for example, a name hash of a3f09c... is looked up as
        // a3/a3f09c... under the snapshot directory.
        final String bucketName = nameHash.substring(0, 2);
        final File bucketDirectory = new File(snapshotDirectory, bucketName);
        if (!bucketDirectory.isDirectory()) {
            progress.skipCurrent();
            final String msg = MessageFormat.format(messageBundle.getString("SNAPSHOT_VERIFY_Directory_missing"), bucketName);
            log.error(msg);
            logger.logError(msg);
            errorCount++;
            return false;
        }

        final File file = new File(bucketDirectory.getAbsolutePath(), nameHash);
        if (!file.isFile()) {
            progress.skipCurrent();
            final String msg = MessageFormat.format(messageBundle.getString("SNAPSHOT_VERIFY_Item_missing"), entry.getName());
            log.error(msg);
            logger.logError(msg);
            errorCount++;
            return false;
        }

        final VerifySnapshotEntryResult result;
        try {
            // Non-interruption exceptions escaping check count as one error; check itself turns
            // read failures into ERROR.
            result = check(entry, file);
        } catch (InterruptedException ex) {
            throw ex;
        } catch (Exception ex) {
            final String msg = "Entry verification error for entry: " + entry.getName();
            log.error(msg, ex);
            logger.logError(msg, ex);
            errorCount++;
            return false;
        }
        // check restores the interrupt flag if closing its streams was interrupted; this test
        // turns that into InterruptedException even after a successful read.
        if (Thread.interrupted()) {
            throw new InterruptedException("Snapshot entry verification interrupted.");
        }
        if (result == VerifySnapshotEntryResult.ERROR) {
            //The error should be logged in the check().
            errorCount++;
            return false;
        }

        final long crc = entry.getCRC();
        // Masks to the low 32 bits; for example, a stored -1 becomes 4294967295, the non-negative
        // form that CRC32.getValue returns.
        final long unsignedCRC = (crc & 0xffffffffL);
        if ((result.getCRC() != crc) && (result.getCRC() != unsignedCRC)) {
            if (log.isDebugEnabled()) {
                log.debug(String.format("CRC: expected=%d, actual=%d", crc, result.getCRC()));
            }
            final String msg = MessageFormat.format(messageBundle.getString("SNAPSHOT_VERIFY_Item_crc_mismatch"), entry.getName());
            log.error(msg);
            logger.logError(msg);
            errorCount++;
            return false;
        }

        if (result.getUncompressedSize() != entry.getUncompressedPayloadSize()) {
            if (log.isDebugEnabled()) {
                log.debug(String.format("Size: expected=%d, actual=%d", entry.getUncompressedPayloadSize(), result.getUncompressedSize()));
            }
            final String msg = MessageFormat.format(messageBundle.getString("SNAPSHOT_VERIFY_Item_size_mismatch"), entry.getName());
            log.error(msg);
            logger.logError(msg);
            errorCount++;
            return false;
        }

        // No digest means the entry is not of type 0, its hash type is 0, or the algorithm is
        // unavailable, so the hash check is skipped.
        if (result.isDigestAvailable()) {
            if (!result.getDigestAsHex().equalsIgnoreCase(entry.getHashAsHex())) {
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Hash: expected=%s, actual=%s", entry.getHashAsHex(), result.getDigestAsHex()));
                }
                final String msg = MessageFormat.format(messageBundle.getString("SNAPSHOT_VERIFY_Item_hash_mismatch"), entry.getName());
                log.error(msg);
                logger.logError(msg);
                // The error is counted, but falling through to return true keeps the walk going.
                errorCount++;
            }
        } else {
            if (log.isDebugEnabled()) {
                log.debug("Hash not checked.");
            }
        }

        return true;
    }

    private MessageDigest getDigest(final int entryType, final int hashType) {
        // Only entries of type 0 carry a hash to check.
        if (entryType != 0) {
            return null;
        }
        final String[] hashTypes = { "None", "MD5", "SHA-256" };
        // hashType indexes the table: 1 gives MD5, 2 gives SHA-256, and 0 maps to None, which the
        // next test turns into null.
        final String hashAlgorithm = hashTypes[hashType];

        if (hashType != 0) {
            try {
                return MessageDigest.getInstance(hashAlgorithm);
            } catch (NoSuchAlgorithmException ex) {
                final String msg = String.format("Missing hash %s.", hashAlgorithm);
                log.warn(msg, ex);
            }
        }

        return null;
    }

    /**
     * Check the backed entry.
     * 
     * @param entry the index entry to check
     * @param file the stored file of the entry
     * @return the result, or VerifySnapshotEntryResult.ERROR on error.
     * @throws InterruptedException If the verification is interrupted.
     */
    private VerifySnapshotEntryResult check(final IndexRowEntryI entry, final File file) throws InterruptedException {

        if (log.isDebugEnabled()) {
            log.debug(String.format("Verifying %s", entry.getName()));
        }

        InputStream in = null;
        try {
            //Just to be able to clean it up.
            in = new FileInputStream(file);
            in = decoupledStreamProvider.getStream(entry.getCompressedPayloadSize(), in);
            in = Ciphers.getCipherInputStream(in, encryptionKey);

            // Counts decrypted bytes before the CRC stage; the read loop feeds this count to
            // currentProgress.
            final CounterInputStream inCounter = new CounterInputStream(in);
            in = inCounter;
            in = decoupledStreamProvider.getStream(entry.getCompressedPayloadSize(), in);
            // The CRC covers the decrypted bytes, not the ones read out of DataPackInputStream.
            final CheckedInputStream checksumStream = new CheckedInputStream(in, new CRC32());
            in = checksumStream;
            in = new DataPackInputStream(in);

            try {
                // The data read is discarded; only its count and, for entries with a digest, its
                // hash are kept.
                OutputStream out = NullStreams.NULL_OUTPUT_STREAM;
                final CounterOutputStream outCounter = new CounterOutputStream(out);
                out = outCounter;
                // The digest stage sits outside the counter, so each written chunk is hashed and
                // then counted.
                final MessageDigest digest = getDigest(entry.getType(), entry.getHashType());
                if (digest != null) {
                    out = new DigestOutputStream(out, digest);
                }
                final byte[] bytes = new byte[64 * 1024];
                int readLen;
                // read returns -1 only at end of stream; a zero-length read writes nothing and
                // loops again.
                while ((readLen = in.read(bytes, 0, bytes.length)) > -1) {
                    out.write(bytes, 0, readLen);
                    // Reports bytes read from the counter on the decrypted stream, not bytes
                    // written.
                    currentProgress.update(inCounter.getBytesRead());
                }
                // Reached only after the whole file was read, so this entry's full share is
                // committed before the result is built.
                progress.commitCurrent();
                outCounter.close();
                return new VerifySnapshotEntryResult(
                        outCounter.getBytesWritten(),
                        checksumStream.getChecksum().getValue(),
                        digest == null ? null : digest.digest());
            } catch (InterruptedIOException ex) {
                InterruptedException tmp = new InterruptedException("Verifying snapshot entry interrupted.");
                tmp.initCause(ex);
                throw tmp;
            } catch (Exception ex) {
                final String msg = String.format("Invalid entry '%s'.", entry.getName());
                log.error(msg, ex);
                logger.prlogErr(msg);
                progress.skipCurrent();
            }
        } catch (InterruptedIOException ex) {
            InterruptedException tmp = new InterruptedException("Verifying snapshot entry interrupted.");
            tmp.initCause(ex);
            throw tmp;
        } catch (IOException ex) {
            final String msg = MessageFormat.format("Invalid entry '{0}'.", entry.getName());
            log.error(msg, ex);
            logger.prlogErr(msg);
            progress.skipCurrent();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (InterruptedIOException ex) {
                    log.debug("Closing snapshot entry interrupted.", ex);
                    // Re-sets the interrupt flag so perform, which tests it right after check,
                    // raises InterruptedException.
                    Thread.currentThread().interrupt();
                } catch (IOException ex) {
                    log.warn(String.format("Failed to close entry %s.", entry.getName()), ex);
                }
            }
        }
        return VerifySnapshotEntryResult.ERROR;
    }
}
