/*
 * Brings the backup cache directory in line with a just-written backup index. For each index row
 * it decides whether a cached copy must exist, and then it patches, replaces, moves in or just
 * keeps that cache file; afterwards it deletes stale files and cleans up temporary data.
 * updateCache drives the run: it opens the index and hands each row to the inner
 * IdxItVarCacheUpdateOperation, which uses the payload, file cache, temporary targets, stats and
 * progress counters held by the outer class. Every kept file gets its last-modified time set to
 * the CacheProperties timestamp, and deleteOrphans then removes any cache file whose time differs.
 * setPayload must be called before updateCache.
 */
package com.jalvelio.agentservice.backup.cacheupdate;

import com.jalvelio.agentframework.backup.BackupStats;
import com.jalvelio.agentframework.cache.UpdateableFileCache;
import com.jalvelio.agentframework.datapackformat.DataPackInputStream;
import com.jalvelio.agentframework.datapackformat.DataPackStreamBuilderFactory;
import com.jalvelio.agentframework.index.ExtraData;
import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.index.IndexModel;
import com.jalvelio.agentframework.index.IndexRowEntry;
import com.jalvelio.agentframework.index.cacheupdate.IdxItVarCacheUpdate;
import com.jalvelio.agentframework.index.cacheupdate.IndexStateCacheUpdate;
import com.jalvelio.agentframework.index.shared.IndexRowEntryI;
import com.jalvelio.agentframework.indexing.DatabaseConverter;
import com.jalvelio.agentframework.indexing.PathUtils;
import com.jalvelio.agentframework.locale.AppLocale;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.mandatoryfiles.IsMandatoryCheck;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.agentservice.backup.patching.DiffAlgorithmType;
import com.jalvelio.agentservice.backup.patching.DiffStrategy;
import com.jalvelio.agentservice.backup.patching.bin.BinaryPatchApplier;
import com.jalvelio.agentservice.backup.patching.delta.CacheTarget;
import com.jalvelio.agentservice.backup.patching.delta.DeltaBlockAlgorithmProvider;
import com.jalvelio.agentservice.backup.patching.delta.DeltaBlockFootprintsCalculator;
import com.jalvelio.agentservice.backup.payload.ConsumeablePayload;
import com.jalvelio.agentservice.backup.payload.PayloadEntryConsumeHandle;
import com.jalvelio.agentservice.cache.FileCacheImpl;
import com.jalvelio.agentservice.cache.InCacheRule;
import com.jalvelio.agentservice.factory.BackupCoreFactory;
import com.jalvelio.agentservice.filesystem.FileSystem;
import com.jalvelio.util.convert.HexConvert;
import com.jalvelio.util.file.DirIterator;
import com.jalvelio.util.file.DirIteratorFactory;
import com.jalvelio.util.file.FileInfo;
import com.jalvelio.util.file.FileUtils;
import com.jalvelio.util.invoke.constructs.Operation;
import com.jalvelio.util.invoke.constructs.OutParam;
import com.jalvelio.util.invoke.itql.CloseIterator;
import com.jalvelio.util.invoke.itql.Itq;
import com.jalvelio.util.stream.CounterInputStream;
import com.jalvelio.util.stream.Progress;
import com.jalvelio.util.stream.decoupled.DecoupledInputStream;
import com.jalvelio.util.stream.decoupled.DecoupledStreamProvider;
import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.List;

import org.apache.log4j.Logger;

public class CacheUpdater {
    private static final Logger log4j = Logger.getLogger(CacheUpdater.class);
    private final com.jalvelio.agentframework.logging.Logger logger;
    private final Progress totalProgress;
    private final Progress currentProgress;

    /**
     * Applies binary patches and reports through currentProgress; one instance is created per
     * updater and applyPatch uses it for every patched row.
     */
    private final BinaryPatchApplier patch;

    private final File cacheDir;

    private final UpdateableFileCache fileCache;
    private final MessageBundle messages;
    private final List<String> mandatoryFiles;

    private final BackupStats stats;
    /**
     * Holds the deleteTempFiles constructor argument. When it is true, the temporary targets and
     * the payload are cleaned after the update and each consumed payload entry is released;
     * fullBinary passes its negation to the file cache.
     */
    private final boolean normalBackup;

    private final UserSettings userSettings;

    /**
     * Decides per row whether a cache copy must exist. It is built from the cache-time and minimum
     * patch file size user settings, which are read once when the updater is created.
     */
    private final InCacheRule inCacheRule;

    /**
     * Staging locations for footprint files and full binary files prepared for entries; their
     * contents are moved into the cache per row, and cleanupTempFiles cleans both afterwards.
     */
    private final CacheTarget deltaPatchTemporaryCacheTarget;
    private final CacheTarget binaryPatchTemporaryCacheTarget;

    /**
     * Source of the payload entries consumed per row. It stays null until setPayload is called,
     * and both row handling and cleanupTempFiles dereference it.
     */
    private ConsumeablePayload payload;

    private FileSystem cacheFileSystem;

    private final DecoupledStreamProvider decoupledStreamProvider;
    private final DataPackStreamBuilderFactory cacheOutputDataPackStreamBuilderFactory;
    private final DeltaBlockAlgorithmProvider deltaBlockAlgorithmProvider;

    /**
     * Running count of processed items, shared by perform and convertToFootprint so the total
     * progress bar keeps advancing through both phases.
     */
    private int progressFileCount = 0;

    /**
     * Captures the collaborators and reads the message bundle, cache directory and user settings
     * once. The in-cache rule's limits are therefore fixed for the lifetime of this updater.
     */
    public CacheUpdater (final com.jalvelio.agentframework.logging.Logger logger,
                         final Progress totalProgress,
                         final Progress currentProgress,
                         final List<String> mandatoryFiles,
                         final BackupStats stats,
                         final boolean deleteTempFiles,
                         final FileSystem cacheFileSystem,
                         final UpdateableFileCache fileCache,
                         final DecoupledStreamProvider decoupledStreamProvider,
                         final DataPackStreamBuilderFactory cacheOutputDataPackStreamBuilderFactory,
                         final CacheTarget deltaPatchTemporaryCacheTarget,
                         final CacheTarget binaryPatchTemporaryCacheTarget,
                         final DeltaBlockAlgorithmProvider deltaBlockAlgorithmProvider) {
        this.mandatoryFiles = mandatoryFiles;
        this.stats = stats;
        this.normalBackup = deleteTempFiles;
        this.cacheFileSystem = cacheFileSystem;
        this.decoupledStreamProvider = decoupledStreamProvider;
        this.cacheOutputDataPackStreamBuilderFactory = cacheOutputDataPackStreamBuilderFactory;
        this.logger = logger;

        this.deltaPatchTemporaryCacheTarget = deltaPatchTemporaryCacheTarget;
        this.binaryPatchTemporaryCacheTarget = binaryPatchTemporaryCacheTarget;

        this.totalProgress = totalProgress;
        this.currentProgress = currentProgress;

        this.messages = AppLocale.getCurrent().getLogRes();
        this.fileCache = fileCache;
        this.cacheDir = Files.getFile(Files.CACHE_DIR);

        this.patch = new BinaryPatchApplier(currentProgress);

        this.userSettings = BackupCoreFactory.getUserSettingsManager().getUserSettings();
        this.deltaBlockAlgorithmProvider = deltaBlockAlgorithmProvider;

        this.inCacheRule = new InCacheRule(
                UserSetting.BACKUP_CACHE_TIME.getInt(userSettings),
                UserSetting.BACKUP_PATCH_MINFILESIZE.getLong(userSettings));
    }


    public void setPayload(final ConsumeablePayload payloadTarget) {
        payload = payloadTarget;
    }

    /**
     * Runs one cache update. The steps are ordered so that every kept file is stamped before
     * deleteOrphans runs, and so that the index is closed even if row handling throws. Per-row I/O
     * failures are collected in someFailed and reported as warnings at the end instead of aborting
     * the run.
     */
    public void updateCache() throws IOException, IndexException {
        DiffStrategy diffStrategy = new DiffStrategy(userSettings);

        // Shared failure flag: the row operation and convertToFootprint set it to true, and it is
        // only read after all phases have run.
        final OutParam<Boolean> someFailed = new OutParam<>();
        someFailed.set(Boolean.FALSE);

        // A missing cache directory is created before anything else; setupCache throws if that
        // fails, which ends the update.
        if (!cacheDir.exists()) {
            setupCache();
        }

        logger.logInfo(messages.getString("C_U_Updating_cache_in") + " " + cacheDir.getAbsolutePath());
        logger.flush();

        final CacheProperties properties = new CacheProperties(cacheDir);
        properties.initialize();

        // Every file kept in this run is stamped with this value; deleteOrphans later treats any
        // cache file with a different last-modified time as stale.
        final long timestamp = properties.getTimestamp();
        final IsMandatoryCheck mandatoryCheck = IsMandatoryCheck.create(mandatoryFiles);

        boolean minimizeDiskUsage = UserSetting.BACKUP_MINIMIZE_DISKUSAGE.getBoolean(userSettings);

        final IndexModel indexModel = BackupCoreFactory.getIndexModel();
        try {
            indexModel.openNewIndex();

            int fileCount = indexModel.getBackupListFileCount();

            if (minimizeDiskUsage) {
                // Reserve progress for binary -> footprint cache file conversion,
                // assuming all binary cache files are converted (worst-case).
                fileCount += cacheFileCount();
            }

            // A count of -1 leaves the total unknown, so the bar is scaled to 100 instead. For
            // example, 40 index files plus 10 *.cache files with disk minimising on give a total
            // of 50.
            if (fileCount != -1) {
                totalProgress.reset(fileCount);
            }else {
                totalProgress.reset(100);
            }

            totalProgress.update(0);
            totalProgress.setMessage("");

            // A single operation instance serves all rows and shares the timestamp, mandatory
            // check, strategy and failure flag with them.
            final Operation<IdxItVarCacheUpdate> updateOperation =
                    new IdxItVarCacheUpdateOperation(timestamp, mandatoryCheck, diffStrategy, someFailed);

            // The operation is called once per cache-update row of the newly opened index; the
            // returned count is only logged.
            final IndexStateCacheUpdate indexStateCacheUpdate = indexModel.queryStateOperations(IndexStateCacheUpdate.class);

            final int entryCount = indexStateCacheUpdate.cacheUpdateForEach(updateOperation);
            log4j.info("Cache entries processed: " + entryCount);
        } finally {
            // Closing in finally releases the index even when a row rethrows a rule error.
            indexModel.close();
        }

        // Must run after all rows are handled, because only then has every kept file received the
        // timestamp.
        deleteOrphans(timestamp);

        // Temporary files are only removed on a normal backup; otherwise they stay in place.
        if (normalBackup) {
            cleanupTempFiles();
        }

        // cacheFileCount is taken again here, after orphan deletion, so conversion is skipped when
        // no *.cache files remain.
        if (minimizeDiskUsage && cacheFileCount() > 0) {
            convertToFootprint(timestamp, someFailed);
        }

        if (someFailed.get()) {
            logger.prlogWarn(messages.getString("C_U_Some_Entries_Could_Not_Be_Updated_In_Cache"));
            logger.prlogWarn(messages.getString("C_U_See_Log_For_Details"));
        }
    }

    /**
     * Counts *.cache files under the cache directory by walking the iterator to its end. Any
     * failure returns 0, which adds nothing to the progress total and skips conversion. An
     * interrupted walk restores the thread's interrupt flag so later interrupt checks still see
     * it.
     */
    private int cacheFileCount() {
        int result = 0;
        DirIterator di = null;
        try {
            di = DirIteratorFactory.createIterator(cacheDir.getAbsolutePath(), "*.cache", true);

            int count = 0;
            while (di.hasMoreFiles()) {
                di.nextFile();
                ++count;
            }
            result = count;
        } catch (final InterruptedIOException e) {
            Thread.currentThread().interrupt();
        } catch (final FileNotFoundException e) {
            // Do nothing
        } catch (final IOException e) {
            log4j.warn("Could not iterate over cache dir", e);
        } finally {
            if (di != null) {
                try {
                    di.close();
                } catch (final Exception e) {
                    // Closing can also report an interruption; the flag is restored before the
                    // error is logged.
                    if ((e instanceof InterruptedIOException) || (e instanceof InterruptedException)) {
                        Thread.currentThread().interrupt();
                    }
                    log4j.error("Error closing dir iterator", e);
                }
            }
        }

        return result;
    }

    /**
     * Try to convert all binary ({@code *.cache}) files in the cache to footprint files.
     *
     * @param timestamp             newly calculated {@code last modified} timestamp for the cache files
     * @param someFailed            Set to {@code true} if creating a footprint file fails
     */
    private void convertToFootprint(final long timestamp, final OutParam<Boolean> someFailed) {
        // The setting is checked again here, so the method does nothing when disk minimising is
        // off, whatever its caller decided.
        if(!userSettings.getBoolean(UserSetting.BACKUP_MINIMIZE_DISKUSAGE.getKey(), false)) {
            return;
        }

        // An interrupt raised earlier in the run skips conversion entirely; inside the loop, an
        // interrupt stops the work at the next file.
        if (Thread.currentThread().isInterrupted()) {
            return;
        }

        final DeltaBlockFootprintsCalculator footprintCalc = this.deltaBlockAlgorithmProvider.getFootprintsCalculator();
        // The footprint calculator produces both delta output and footprint output. Only the
        // footprint is wanted here, so the delta bytes are discarded.
        final OutputStream blackHole = new OutputStream() {
            @Override public void write(final int b) throws IOException {}
            @Override public void write(final byte[] b) throws IOException {}
            @Override public void write(final byte[] b, final int off, final int len) throws IOException {}
        };

        currentProgress.setMessage(messages.getString("C_U_Convert_to_footprint"));
        logger.prlog(messages.getString("C_U_Convert_to_footprint"));
        logger.logInfo(messages.getString("C_U_Convert_to_footprint"));
        totalProgress.setMessage(messages.getString("A_B_C_updating_cache"));

        // If the iterator cannot be created, conversion is abandoned with a warning and someFailed
        // is left unchanged.
        DirIterator di;
        try {
            di = DirIteratorFactory.createIterator(cacheDir.getAbsolutePath(), "*.cache", true);
        } catch (final IOException e) {
            log4j.warn("Could not iterate over cache dir", e);
            return;
        }

        try {
            while (di.hasMoreFiles() && !Thread.currentThread().isInterrupted()) {
                final FileInfo el = di.nextFile();
                final File binaryCacheFile = el.getFile();
                final String filename = binaryCacheFile.getName();

                try {
                    // Continues the shared counter from the row phase, filling the progress that
                    // updateCache reserved for conversion.
                    ++progressFileCount;
                    totalProgress.update(progressFileCount);

                    // The footprint goes into the cache directory under the part of the file name
                    // before its first dot; for example, 0a1b.cache becomes 0a1b.fpf.
                    final String footprintPath = cacheDir.getAbsolutePath() + "/" + filename.split("\\.")[0] + ".fpf";
                    final long bytesRead;
                    // The binary file is read through DataPackInputStream so the footprint is
                    // computed from the unpacked content, and CounterInputStream records how many
                    // unpacked bytes were read.
                    try (final CounterInputStream counterInputStream = new CounterInputStream(
                            new DecoupledInputStream(
                                    new DataPackInputStream(new FileInputStream(binaryCacheFile)),
                                    null))) {
                        try (final FileOutputStream fpOut = new FileOutputStream(footprintPath)) {
                            if (log4j.isTraceEnabled()) {
                                log4j.trace("Converting " + filename + " to a footprint");
                            }
                            footprintCalc.calculate(0, counterInputStream, blackHole, fpOut);
                        }
                        // Read after the footprint output is closed but before the counting stream
                        // closes, so the count covers everything the calculator consumed.
                        bytesRead = counterInputStream.getBytesRead();
                    }

                    // The asset size is only known after the full read, so it is written into the
                    // finished footprint file afterwards through random access.
                    try (final RandomAccessFile fpRandomAccess = new RandomAccessFile(footprintPath, "rw")) {
                        footprintCalc.updateAssetSize(fpRandomAccess, bytesRead);
                    }

                    // Stamping the footprint with the run timestamp keeps its time consistent with
                    // the other files kept in this update.
                    final File deltaCacheFile = new File(footprintPath);
                    if (!deltaCacheFile.setLastModified(timestamp)) {
                        log4j.warn("Failed to update timestamp of footprint file: " + footprintPath);
                    }

                    // The cache size stat trades the binary file's length for the footprint's
                    // length; the binary file is deleted only after the footprint is complete.
                    stats.cacheSize += deltaCacheFile.length();
                    stats.cacheSize -= binaryCacheFile.length();

                    // A binary file that cannot be deleted stays next to its footprint;
                    // getCacheFile later prefers whichever format matches the row's strategy.
                    if (!binaryCacheFile.delete()) {
                        log4j.warn("Could not delete cache file " + binaryCacheFile.getName() + " after conversion to footprint file.");
                    }
                } catch (final FileNotFoundException e) {
                    // A missing or unopenable file marks the run as partly failed, and conversion
                    // moves on to the next file.
                    stats.backupAnalysis.addWarning("warning.unable.to.update.cache.item");
                    log4j.warn("Could not find cache file " + filename, e);
                    logger.logWarning(messages.getString("C_U_Could_Not_Convert_Cache_To_Footprint_File") + " " + filename + ": " + e.getMessage());
                    logger.logWarning(messages.getString("C_U_Unable_to_update_cache_item"));
                    someFailed.set(Boolean.TRUE);
                } catch (InterruptedIOException | InterruptedException e) {
                    // Restoring the interrupt flag makes the loop condition stop after this file.
                    Thread.currentThread().interrupt();
                } catch (final IOException e) {
                    stats.backupAnalysis.addWarning("warning.unable.to.update.cache.item");
                    log4j.error("Could not convert " + filename + " to a footprint file.", e);
                    logger.logWarning(messages.getString("C_U_Could_Not_Convert_Cache_To_Footprint_File") + " " + filename + ": " + e.getMessage());
                    logger.logWarning(messages.getString("C_U_Unable_to_update_cache_item"));
                    someFailed.set(Boolean.TRUE);
                }
            }
        } finally {
            // Closing in finally releases the directory handle even when a per-file step throws an
            // unchecked exception.
            di.close();
        }
    }

    /**
     * Removes the entry from the file cache only when the cache reports it present. A failed
     * removal is only logged at debug level, and the caller carries on.
     */
    private void removeCacheEntry(final String entryFullPath, final IndexRowEntryI entry) {
        if (!fileCache.inCache(entry)) {
            return;
        }

        if (log4j.isTraceEnabled()) {
            log4j.trace("Remove old binary cache after conversion to footprint file in cache for: '" + entryFullPath + "'.");
        }
        if (!fileCache.remove(entry) && log4j.isDebugEnabled()) {
            log4j.debug("Failed to remove old binary cache file in cache for: '" + entryFullPath + "'.");
        }
    }

    /**
     * Move the temporary backup file to cache dir.<br>
     * If the file cannot be moved, try to copy it. Then, delete temporary file.
     *
     * @param fileInPayload        Temporary file in the payload dir
     * @param fileInCache          Target file in the cache dir
     * @throws IOException         If the move and copy operations fail, an IOException will be thrown.
     */
    private void moveFileFromPayloadToCache(final File fileInPayload, final File fileInCache) throws IOException {
        // renameTo can fail, for example across file systems, so a copy is tried next. A failing
        // copy throws and leaves the temporary file in place.
        if (!fileInPayload.renameTo(fileInCache)) {
            FileUtils.copyFile(fileInPayload, fileInCache);
            // A temporary file left behind after a successful copy is only logged, since the cache
            // file is already complete.
            if (!fileInPayload.delete() && log4j.isDebugEnabled()) {
                log4j.debug("Failed to remove temporary cache entry '" + fileInPayload.getPath() + "'.");
            }
        }
    }

    /**
     * Delete cache items whose last modified time was not set to the given timestamp
     * during this cache update.
     */
    private void deleteOrphans(final long timestamp) {
        final String msg = messages.getString("C_U_Cleaning_up_cache");

        logger.prlog(msg);
        logger.logFine(msg);
        logger.flush();

        totalProgress.setMessage(msg);


        CloseIterator<FileInfo> ci = null;
        try {
            // The directory is listed without a name pattern, so files of every extension,
            // including leftover .tmp files, are compared with the timestamp.
            ci = DirIteratorFactory.create(cacheDir.getAbsolutePath());

            for (final FileInfo fi : Itq.from(ci)) {
                final File f = new File(fi.getPath());
                // For example, a file stamped in an earlier run, or one whose row no longer needs
                // a copy, keeps an older time and is deleted.
                if (f.lastModified() != timestamp) {
                    deleteOrphan(f);
                }
            }
        } catch (final Exception e) {
            // Any failure stops the sweep with a single warning; files already deleted stay
            // deleted, and the update carries on.
            logger.prlogWarn(Shortcuts.$L("C_U_Cache_cleanup_failed") + " " + e.getMessage());
        } finally {
            if (ci != null) {
                ci.close();
            }
        }
    }

    /**
     * Deletes one stale file and shows its name on the current progress; a failed delete is only
     * logged.
     */
    private void deleteOrphan(final File file) {
        final String name = file.getName();
        currentProgress.setMessage(name);

        if (log4j.isTraceEnabled()) {
            log4j.trace("Deleting orphan cache file: " + name);
        }
        if (!file.delete()) {
            log4j.warn("Failed to delete orphan cache file: " + name);
        }
    }

    /**
     * Cleans both temporary cache targets and then the payload, recording the payload cleanup
     * result as the temporary size stat. Any exception only produces a warning.
     */
    private void cleanupTempFiles() {
        try {
            final String lmsg = messages.getString("C_U_Cleaning_up_temporary_files");

            logger.prlog(lmsg);
            logger.logInfo(lmsg);
            logger.flush();

            totalProgress.setMessage(lmsg);

            this.deltaPatchTemporaryCacheTarget.cleanup(currentProgress);
            this.binaryPatchTemporaryCacheTarget.cleanup(currentProgress);
            // If a target cleanup throws, the cleanups after it in this method are skipped.
            stats.tempSize = payload.cleanup(currentProgress);

        } catch (final Exception e) {
            logger.prlogWarn(messages.getString("C_U_Temporary_file_cleanup_failed") + " " + e.getMessage());
        }
    }

    /**
     * Builds a new cache file by applying the payload's binary patch to the current cached copy,
     * writing into <hex>.tmp and handing that file to the file cache. Each side is layered as raw
     * stream, decoupled stream, data-pack reader or writer, then decoupled stream, so the patch
     * applier works on unpacked content on all three sides.
     */
    private void applyPatch(final IndexRowEntryI entry,
                            final String hexNameStr,
                            final PayloadEntryConsumeHandle dataHandle)
                throws IOException {
        final File cacheFileTemp = new File(cacheDir, hexNameStr + ".tmp");
        final com.jalvelio.agentservice.filesystem.FileInfo cacheFile = cacheFileSystem.getFileInfo(cacheFileTemp);
        try {
            // A .tmp file left by an earlier failure is deleted first, so the new output starts
            // empty.
            if (cacheFile.exists()) {
                if (!cacheFile.delete()) {
                    log4j.warn("Could not delete cache file '" + cacheFileTemp.getName() + "'.");
                }
            }

            InputStream payloadInputStream = null;
            try {
                payloadInputStream = dataHandle.getInputStream();
                // The payload data size sizes both decoupled layers around the data-pack reader.
                payloadInputStream = decoupledStreamProvider.getStream(dataHandle.getDataSize(), payloadInputStream);
                payloadInputStream = new DataPackInputStream(payloadInputStream);
                payloadInputStream = decoupledStreamProvider.getStream(dataHandle.getDataSize(), payloadInputStream);

                InputStream cacheInputStream = null;
                try {
                    cacheInputStream = fileCache.getInputStream(entry);
                    // The cache side is sized with the entry's asset size.
                    cacheInputStream = decoupledStreamProvider.getStream(entry.getAssetSize(), cacheInputStream);
                    cacheInputStream = new DataPackInputStream(cacheInputStream);
                    cacheInputStream = decoupledStreamProvider.getStream(entry.getAssetSize(), cacheInputStream);

                    OutputStream cacheOutputStream = null;
                    try {
                        // The output file is opened with the asset size as its expected length.
                        cacheOutputStream = cacheFile.newOutputStream(entry.getAssetSize());
                        cacheOutputStream = decoupledStreamProvider.getStream(entry.getAssetSize(), cacheOutputStream);
                        // The output data pack takes the entry name and size estimate, and it is
                        // encrypted exactly when the payload entry's metadata says so.
                        cacheOutputStream = cacheOutputDataPackStreamBuilderFactory
                                .createBuilder()
                                .setName(entry.getName())
                                .setEstimatedSize(entry.getAssetSize())
                                .setEncrypted(dataHandle.getMetaData().isEncryptedEntry())
                                .getStream(cacheOutputStream);
                        cacheOutputStream = decoupledStreamProvider.getStream(entry.getAssetSize(), cacheOutputStream);

                        patch.applyPatch(payloadInputStream, cacheInputStream, cacheOutputStream);

                        // Flushes all wrapped layers before the finally blocks close them.
                        cacheOutputStream.flush();
                    } finally {
                        if (cacheOutputStream != null) {
                            // Streams close in reverse order of opening: output first, then the
                            // old cache input, then the payload input.
                            cacheOutputStream.close();
                        }
                    }
                } finally {
                    if (cacheInputStream != null) {
                        // Drain the old cache stream before closing it, so a decoupled
                        // stream is not left behind with unread data.
                        long drained = ByteStreams.copy(cacheInputStream, ByteStreams.nullOutputStream());
                        if (drained > 0 && log4j.isDebugEnabled()) {
                            log4j.debug("Drained " + drained + " bytes from old cache file");
                        }
                        cacheInputStream.close();
                    }
                }
            } finally {
                if (payloadInputStream != null) {
                    payloadInputStream.close();
                }
            }

            // Runs only after all streams are closed, so the file cache receives a complete .tmp
            // file.
            this.fileCache.updateEntry(entry, cacheFileTemp);

            this.currentProgress.clear();
        } catch (IOException ex) {
            // On failure, the partial .tmp file is removed before rethrowing; the caller then
            // records the failure.
            if(cacheFile.exists()) {
                if(!cacheFile.delete()) {
                    log4j.warn("Failed to remove cache file after an IOException occurred.", ex);
                }
            }
            throw ex;
        } catch (RuntimeException ex) {
            if(cacheFile.exists()) {
                if(!cacheFile.delete()) {
                    log4j.warn("Failed to remove cache file after a RuntimeException occurred.", ex);
                }
            }
            throw ex;
        }
    }

    /**
     * Create the cache directory.
     */
    private void setupCache() throws IOException {
        logger.logWarning(messages.getString("C_U_Cache_Dir_Does_Not_Exist_Creating_New_Cache"));
        logger.prlogWarn(messages.getString("C_U_Cache_Dir_Does_Not_Exist_Creating_New_Cache"));

        // mkdirs also creates missing parent directories; a false result ends updateCache with an
        // IOException.
        if (!cacheDir.mkdirs()) {
            logger.logError(messages.getString("C_U_Could_Not_Create_Cache_Directory") + " " + cacheDir.getAbsolutePath());
            throw new IOException("Could not create directory");
        }
    }

    /**
     * Handles one index row at a time. It fills the reused entry from the row, works out whether
     * the file uses binary patching or footprints, then dispatches on the row type. Per-row I/O
     * failures set someFailed and are logged without throwing, while rule errors are rethrown
     * after logging.
     */
    private class IdxItVarCacheUpdateOperation implements Operation<IdxItVarCacheUpdate> {
        private final long timestamp;
        /**
         * One IndexRowEntry is reused and refilled for every row, so callees must not keep it
         * beyond a call.
         */
        private final IndexRowEntry entry;
        private final IsMandatoryCheck mandatoryCheck;
        private final DiffStrategy diffStrategy;
        private final OutParam<Boolean> someFailed;

        public IdxItVarCacheUpdateOperation(final long timestamp,
                                            final IsMandatoryCheck mandatoryCheck,
                                            final DiffStrategy diffStrategy,
                                            final OutParam<Boolean> someFailed) {
            this.timestamp = timestamp;
            this.mandatoryCheck = mandatoryCheck;
            this.diffStrategy = diffStrategy;
            this.someFailed = someFailed;
            this.entry = new IndexRowEntry((byte) 2);
        }

        @Override
        public void perform(final IdxItVarCacheUpdate input) {
            // The hex path hash is decoded into this 16-byte buffer and becomes the entry's name
            // hash.
            final byte[] nameHash = new byte[16];
            ++progressFileCount;
            totalProgress.update(progressFileCount);

            final String hexPathHashStr = input.getHexPathHash();
            final String entryFullPath = PathUtils.decodeString(input.getFullPath());

            entry.setType(input.getType());
            entry.setName(entryFullPath);
            HexConvert.HexToBin(hexPathHashStr.getBytes(), nameHash);

            // Derives the last path element for the progress message: backslashes become slashes,
            // and a single trailing slash is dropped. For example, C:\data\docs\ becomes
            // C:/data/docs/, then C:/data/docs, and shows docs; a bare / ends up as an empty
            // string.
            String progressName = entryFullPath;
            progressName = progressName.replaceAll("\\\\", "/");
            int ndx = progressName.lastIndexOf('/');
            if (ndx == progressName.length() - 1) {
                progressName = progressName.substring(0, ndx);
                ndx = progressName.lastIndexOf('/');
            }
            if ((ndx >= 0) && (ndx < progressName.length() - 1)) {
                progressName = progressName.substring(ndx + 1);
            }
            totalProgress.setMessage(progressName);

            entry.setNameHashType((byte) 1);
            entry.setNameHash(nameHash);

            entry.setDate(input.getLastModified());

            entry.setResultSize(input.getResultSizeBytes());
            entry.setUncompressedPayloadSize(input.getUncompressedSizeBytes());

            // Mandatory status is derived from the path, using the check built from the
            // mandatory-files list.
            entry.setMandatoryPatchFile(mandatoryCheck.isMandatory(entryFullPath));
            entry.setExtra(ExtraData.fromBytes(input.getExtra()));

            // Sets the indexed size from the row; the strategy and the in-cache rule read it
            // afterwards.
            DatabaseConverter.updateIndexedSize(entry, input.getIndexedSize());

            final boolean isBinaryCacheFile;
            // Only unchecked exceptions can reach the rethrow, and they propagate out of perform
            // after both log lines.
            try {
                isBinaryCacheFile = diffStrategy.algorithmForFile(entryFullPath, entry.getIndexedSize()) == DiffAlgorithmType.BINARY_PATCH;
            } catch (final Exception e) {
                log4j.error("Error working out rule", e);
                log4j.error(entry.toString());
                throw e;
            }
            // Binary patching gives patch type 2 and a .cache or .enc file; any other algorithm
            // gives type 1 and a .fpf footprint.
            entry.setPatchType(isBinaryCacheFile ? (byte) 2 : (byte) 1);

            switch (entry.getType()) {
                case 0: // full file
                    full(entryFullPath, hexPathHashStr, isBinaryCacheFile);
                    break;

                case 1: // patch
                    patch(entryFullPath, hexPathHashStr, isBinaryCacheFile);
                    break;

                case 2: // unchanged (rest)
                    rest(entryFullPath, hexPathHashStr, isBinaryCacheFile);
                    break;

                // Types 4 and 5 get no cache work, so nothing is stamped for them.
                case 4:
                case 5:
                    break;

                default:
                    log4j.warn("Invalid entry type:" + entry.getType() + " [" + entryFullPath + "]");
                    break;
            }
        }

        /**
         * Handles a changed file sent as a patch. When no copy is needed, the payload data is
         * released and the existing cache file is left unstamped. Otherwise, binary entries are
         * patched or replaced by a staged file, and footprint entries get their staged footprint
         * moved in.
         */
        private void patch(final String entryFullPath, final String hexPathHashStr, final boolean binaryCacheFile) {
            final PayloadEntryConsumeHandle dataHandle = payload.getEntryConsumeHandle(entry);

            final boolean needsCopy;
            try {
                // Decided from the file date, indexed size and mandatory flag.
                needsCopy = inCacheRule.mustHaveCopyInCache(entry.getDate(), entry.getIndexedSize(), entry.isMandatoryPatchFile());
            } catch (final Exception e) {
                log4j.error("Error working out rule", e);
                log4j.error(entry.toString());
                throw e;
            }

            if (!needsCopy) {
                if (log4j.isTraceEnabled()) {
                    log4j.trace("Cache copy not needed of patch for " + entryFullPath);
                }

                // Release the payload data
                releasePayloadData(entryFullPath, dataHandle);

                return;
            }
            if (log4j.isTraceEnabled()) {
                log4j.trace("Cache copy needed of patch for " + entryFullPath);
            }

            if (binaryCacheFile) {
                // Without a payload handle there is nothing to patch from, so the row is skipped
                // without setting someFailed.
                if (dataHandle == null) {
                    log4j.warn("Payload handle not available of patch for " + entryFullPath);
                    return;
                }

                patchBinary(entryFullPath, hexPathHashStr, dataHandle);
            } else {
                patchDelta(entryFullPath, hexPathHashStr);
            }
            // Released only after the cache is updated, because applyPatch reads the payload
            // stream.
            releasePayloadData(entryFullPath, dataHandle);
        }

        /**
         * A staged full binary file for the entry takes precedence over the payload patch.
         */
        private void patchBinary(final String entryFullPath, final String hexPathHashStr, final PayloadEntryConsumeHandle dataHandle) {
            if (log4j.isTraceEnabled()) {
                log4j.trace("Patching binary cache file: " + entry.getName() + " [" + hexPathHashStr + "]");
            }

            final File temporaryCacheFile = binaryPatchTemporaryCacheTarget.getFileFor(entry);
            if (temporaryCacheFile.exists()) {
                patchBinarySwitchDeltaToBinary(entryFullPath, hexPathHashStr, temporaryCacheFile);
            } else {
                patchBinaryNormal(entryFullPath, hexPathHashStr, dataHandle);
            }
        }

        /**
         * Any failure from applying the patch, including unchecked ones, is recorded as a warning
         * and in someFailed; applyPatch has already removed its partial .tmp file.
         */
        private void patchBinaryNormal(final String entryFullPath, final String hexPathHashStr, final PayloadEntryConsumeHandle dataHandle) {
            try {
                applyPatch(entry, hexPathHashStr, dataHandle);
                doneBinary(entryFullPath, hexPathHashStr);
            } catch (final Exception e) {
                stats.backupAnalysis.addWarning("warning.unable.to.update.cache.item");
                logger.logError("Patching cache file failed", e);
                logger.logWarning(messages.getString("C_U_Could_Not_Apply_Patch_To_File") + " " + entryFullPath + ": " + e.getMessage());
                logger.logWarning(messages.getString("C_U_Unable_to_update_cache_item"));
                someFailed.set(Boolean.TRUE);
            }
        }

        private void patchBinarySwitchDeltaToBinary(final String entryFullPath, final String hexPathHashStr, final File temporaryCacheFile) {
            try {
                if (log4j.isTraceEnabled()) {
                    log4j.trace("Updating cache file (delta => binary): " + entry.getName() + " [" + hexPathHashStr + "]");
                }

                // The old cache entry is dropped first, so the staged file replaces it rather than
                // sitting beside it.
                removeCacheEntry(entryFullPath, entry);

                final File cacheFileTemp = new File(cacheDir, hexPathHashStr + ".tmp");
                // The file is staged as <hex>.tmp in the cache directory, the same name applyPatch
                // uses, before the file cache takes it over.
                moveFileFromPayloadToCache(temporaryCacheFile, cacheFileTemp);

                fileCache.updateEntry(entry, cacheFileTemp);
                doneBinary(entryFullPath, hexPathHashStr);
            } catch (final Exception e) {
                stats.backupAnalysis.addWarning("warning.unable.to.update.cache.item");
                logger.logError("Patching cache file failed", e);

                logger.logWarning(messages.getString("C_U_Could_Not_Move_Footprint_File_To_Cache") + " " + entryFullPath + ": " + e.getMessage());
                logger.logWarning(messages.getString("C_U_Unable_to_update_cache_item"));
                someFailed.set(Boolean.TRUE);
            }
        }

        /**
         * Stamps the binary cache file so deleteOrphans keeps it, and adds its size to the stats;
         * the file name depends on whether the cache is encrypted.
         */
        private void doneBinary(final String entryFullPath, final String hexPathHashStr) {
            final File cacheFile = getBinaryCacheFile(hexPathHashStr);
            if (!cacheFile.setLastModified(timestamp)) {
                log4j.warn("Failed to update timestamp of cache entry " + entryFullPath);
            }

            stats.cacheSize += cacheFile.length();
        }

        /**
         * A footprint entry is updated only by moving in the footprint already staged for it; the
         * payload patch is not applied here.
         */
        private void patchDelta(final String entryFullPath, final String hexPathHashStr) {
            updateDelta(entryFullPath, hexPathHashStr);
        }

        /**
         * Handles a file sent in full. Encrypted entries get no cache copy at all: nothing is
         * stamped, so an older cache file for the path is later removed by deleteOrphans.
         */
        private void full(final String entryFullPath, final String hexPathHashStr, final boolean binaryCacheFile) {
            if (entry.isEncryptedEntry()) {
                if (log4j.isTraceEnabled()) {
                    log4j.trace("Cache copy not needed of encrypted full file for " + entryFullPath);
                }
                return;
            }

            final boolean needsCopy;
            try {
                // Mandatory status is computed again from the path; it gives the same result as
                // the flag set in perform.
                needsCopy = inCacheRule.mustHaveCopyInCache(entry.getDate(), entry.getIndexedSize(), mandatoryCheck.isMandatory(entryFullPath));
            } catch (final Exception e) {
                log4j.error("Error working out rule", e);
                log4j.error(entry.toString());
                throw e;
            }
            // Fetched after the rule is evaluated, so the handle can be released on both branches.
            final PayloadEntryConsumeHandle dataHandle = payload.getEntryConsumeHandle(entry);

            if (!needsCopy) {
                if (log4j.isTraceEnabled()) {
                    log4j.trace("Cache copy not needed of full file for " + entryFullPath);
                }

                // Release the payload data
                releasePayloadData(entryFullPath, dataHandle);

                return;
            }

            if (log4j.isTraceEnabled()) {
                log4j.trace("Cache copy needed of full file for " + entryFullPath);
            }

            if (binaryCacheFile) {
                if (dataHandle == null) {
                    // A missing handle here is only logged at debug level, whereas patch logs it
                    // as a warning. Either way the row is skipped without setting someFailed.
                    log4j.debug("Payload handle not available of full file for " + entryFullPath);
                    return;
                }

                fullBinary(entryFullPath, hexPathHashStr, dataHandle);
            } else {
                fullDelta(entryFullPath, hexPathHashStr);
            }

            releasePayloadData(entryFullPath, dataHandle);
        }

        /**
         * The payload file itself becomes the cache file. The last argument is true when temporary
         * files are kept, that is, on a non-normal backup.
         */
        private void fullBinary(final String entryFullPath, final String hexPathHashStr, final PayloadEntryConsumeHandle dataHandle) {
            try {
                if (log4j.isTraceEnabled()) {
                    log4j.trace("Update cache file (full binary): " + entry.getName() + " [" + hexPathHashStr + "]");
                }

                fileCache.updateEntry(hexPathHashStr, dataHandle.getPath(), !normalBackup);

                doneBinary(entryFullPath, hexPathHashStr);
            } catch (final IOException io) {
                stats.backupAnalysis.addWarning("warning.unable.to.update.cache.item");
                logger.logWarning(messages.getString("C_U_Could_Not_Move_Backup_File_To_Cache") + " " + entryFullPath + ", " + messages.getString("C_U_Reason") + " " + io.getMessage());
                logger.logWarning(messages.getString("C_U_Unable_to_update_cache_item"));
                someFailed.set(Boolean.TRUE);
            }
        }

        private void fullDelta(final String entryFullPath, final String hexPathHashStr) {
            updateDelta(entryFullPath, hexPathHashStr);
        }

        /**
         * Replaces the entry's footprint file with the one staged in the delta temporary target,
         * then stamps it and counts its size. The old footprint is deleted first, so if the move
         * then fails the entry is left with no footprint and someFailed is set.
         */
        private void updateDelta(final String entryFullPath, final String hexPathHashStr) {
            try {
                final File cacheFile = getDeltaCacheFile(hexPathHashStr);

                if (cacheFile.exists()) {
                    if (!cacheFile.delete()) {
                        log4j.warn("Failed to delete old footprint file in the cache for " + entryFullPath);
                    }
                }

                final File temporaryCacheFile = deltaPatchTemporaryCacheTarget.getFileFor(entry);

                if (log4j.isTraceEnabled()) {
                    log4j.trace(String.format("Moving footprint file from %s to %s",
                            temporaryCacheFile.getAbsolutePath(), cacheFile.getAbsolutePath()));
                }

                moveFileFromPayloadToCache(temporaryCacheFile, cacheFile);

                if (!cacheFile.setLastModified(timestamp)) {
                    log4j.warn("Failed to update timestamp of cache entry " + entryFullPath);
                }

                stats.cacheSize += cacheFile.length();
            } catch (final IOException e) {
                stats.backupAnalysis.addWarning("warning.unable.to.update.cache.item");
                logger.logError("Moving cache file failed", e);

                logger.logWarning(messages.getString("C_U_Could_Not_Move_Footprint_File_To_Cache") + " " + entryFullPath + ": " + e.getMessage());
                logger.logWarning(messages.getString("C_U_Unable_to_update_cache_item"));
                someFailed.set(Boolean.TRUE);
            }
        }

        /**
         * Picks the file that matches the current strategy and falls back to the other format, so
         * a row whose algorithm changed still keeps its existing file. For example, a footprint
         * row with only <hex>.cache present gets that .cache file.
         */
        private File getCacheFile(final String hexPathHashStr, final boolean binaryCacheFile) {
            File cacheFile;
            if (binaryCacheFile) {
                cacheFile = getBinaryCacheFile(hexPathHashStr);
                if (!cacheFile.exists()) {
                    cacheFile = getDeltaCacheFile(hexPathHashStr);
                }
            } else {
                cacheFile = getDeltaCacheFile(hexPathHashStr);
                if (!cacheFile.exists()) {
                    cacheFile = getBinaryCacheFile(hexPathHashStr);
                }
            }
            return cacheFile;
        }

        private File getDeltaCacheFile(final String hexPathHashStr) {
            return new File(cacheDir, hexPathHashStr + ".fpf");
        }

        private File getBinaryCacheFile(final String hexPathHashStr) {
            // The binary extension follows the cache-wide encryption setting. *.enc files do not
            // match the *.cache pattern used for counting and for footprint conversion.
            if (FileCacheImpl.isEncrypted()) {
                return new File(cacheDir, hexPathHashStr + ".enc");
            } else {
                return new File(cacheDir, hexPathHashStr + ".cache");
            }
        }

        /**
         * Handles an unchanged file: no data is moved, and the existing cache file is only stamped
         * and counted. When the rule no longer requires a copy, nothing is stamped, so
         * deleteOrphans removes the file.
         */
        private void rest(final String entryFullPath, final String hexPathHashStr, final boolean binaryCacheFile) {
            final boolean needsCopy;
            try {
                needsCopy = inCacheRule.mustHaveCopyInCache(entry.getDate(), entry.getIndexedSize(), entry.isMandatoryPatchFile());
            } catch (final Exception e) {
                log4j.error("Error working out rule", e);
                log4j.error(entry.toString());
                throw e;
            }

            if (!needsCopy) {
                return;
            }

            /*
             * The existing cache file is kept; its timestamp is refreshed so that
             * it is not removed as an orphan.
             */
            final File cacheFile = getCacheFile(hexPathHashStr, binaryCacheFile);

            // A missing file is only logged; someFailed is not set.
            if (!cacheFile.exists()) {
                log4j.warn("Missing cache file for rest entry " + entryFullPath);
                return;
            }

            if (!cacheFile.setLastModified(timestamp)) {
                log4j.warn("Failed to update timestamp of rest cache entry " + entryFullPath);
            }

            stats.cacheSize += cacheFile.length();
        }

        /**
         * Frees a row's payload data only on a normal backup; otherwise the temporary data is
         * kept. A null handle, which the callers pass through unchecked on some paths, is ignored.
         */
        private void releasePayloadData(final String entryFullPath, final PayloadEntryConsumeHandle dataHandle) {
            if (dataHandle == null) {
                return;
            }

            if (!normalBackup) {
                return;
            }

            if (log4j.isTraceEnabled()) {
                log4j.trace(String.format("Deleting temporary file %s associated with entry %s", dataHandle.getPath().getAbsolutePath(), entryFullPath));
            }
            dataHandle.release(true);
        }
    }
}
