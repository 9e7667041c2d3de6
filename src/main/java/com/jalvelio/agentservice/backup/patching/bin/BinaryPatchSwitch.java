/*
 * Routes each patch extraction to a single-threaded or a multi-threaded producer. init builds the
 * producers from the settings and must run before extract, because both fields start as null. The
 * parallel producer exists only when the resolved thread count is not 1. extract picks the
 * parallel producer when it exists and the new size reaches the configured threshold, then copies
 * that producer's read count. release frees both, so init is needed again before further use.
 */
package com.jalvelio.agentservice.backup.patching.bin;

import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.settings.Settings;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.util.exceptions.ArgumentNullException;
import com.jalvelio.util.stream.Progress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class BinaryPatchSwitch implements BinaryPatch {
	private static final Logger log4j = Logger.getLogger(BinaryPatchSwitch.class);
	private final Progress currentProgress;
	private final Settings settings;
	private final MessageBundle messageBundle;

	private SequentialBinaryPatch sequentialBinaryPatch;
	private ParallelBinaryPatch parallelBinaryPatch;

	private long bytesRead;

	/**
	 * Overwritten in init from the parallel size threshold setting, and compared with newsize
	 * using >= in extract.
	 */
	private long multiThreadBinaryPatchMinFileSize = 4 * 1024 * 1024; // Default to 4MB

	private boolean multiThreadBinaryPatchEnabled;

	public BinaryPatchSwitch(MessageBundle messageBundle, Settings settings, Progress currentProgress) {
		super();

		if (currentProgress == null) {
			throw new ArgumentNullException("currentProgress");
		}

		this.messageBundle = messageBundle;
		this.settings = settings;
		this.currentProgress = currentProgress;
	}

	public void init() {
		sequentialBinaryPatch = new SequentialBinaryPatch(messageBundle, currentProgress);
		sequentialBinaryPatch.setBadMatchThreshold(settings.getInt(UserSetting.PATCH_BAD_MATCH_THRESHOLD));
		sequentialBinaryPatch.setBadBlockThreshold(settings.getInt(UserSetting.PATCH_BAD_BLOCK_THRESHOLD));
		sequentialBinaryPatch.setAbortBadPatch(settings.getBoolean(UserSetting.PATCH_ABORT_BAD));

		int threadCount = getThreadCount();

		log4j.info("Binary Patching Thread count: " + threadCount);

		// A resolved count of 1, for example setting 0 on a single-core machine, keeps only the
		// sequential producer.
		multiThreadBinaryPatchEnabled = threadCount != 1;
		if (multiThreadBinaryPatchEnabled) {
			log4j.info("Multi threaded binary patching enabled.");

			parallelBinaryPatch = new ParallelBinaryPatch(messageBundle, currentProgress, new ParallelBinaryPatchSettingsImpl(settings));
			parallelBinaryPatch.setNumThreads(threadCount);
			parallelBinaryPatch.init();
		}
		multiThreadBinaryPatchMinFileSize = settings.getLong(UserSetting.PATCHING_PARALLEL_SIZE_THRESHOLD);
	}

	/**
	 * Resolves the thread count setting as follows: 0 gives the core count capped at 4, a negative
	 * value gives the cores minus its magnitude but at least 2, and a positive value is used as
	 * is. For example, 8 cores with -3 gives 5, and 2 cores with -3 gives 2.
	 */
	private int getThreadCount() {
		final int threadCount = settings.getInt(UserSetting.PATCHING_THREAD_COUNT);
		if (threadCount == 0) {
			// Number of cores or 4 which ever is less
			return Math.min(Runtime.getRuntime().availableProcessors(), 4);// Allow max of 4 threads
		} else if (threadCount < 0) {
			// Number of cores - the number set in the settings
			return Math.max(Runtime.getRuntime().availableProcessors() - Math.abs(threadCount), 2);// 2 threads is the minimum
		} else {
			return threadCount;
		}
	}

	public long getInStreamRead() {
		return bytesRead;
	}

	public void extract(InputStream newf, InputStream oldf, OutputStream output, long newsize) throws InterruptedException, IOException {
		BinaryPatch patchExtractor;
		if (multiThreadBinaryPatchEnabled && newsize >= multiThreadBinaryPatchMinFileSize) {
			if (log4j.isDebugEnabled()) {
				log4j.debug("Using multi threaded binary patching. Input size = " + newsize);
			}
			patchExtractor = parallelBinaryPatch;
		} else {
			if (log4j.isDebugEnabled()) {
				log4j.debug("Using single threaded binary patching. Input size = " + newsize);
			}
			patchExtractor = sequentialBinaryPatch;
		}

		patchExtractor.extract(newf, oldf, output, newsize);
		// Stored so that getInStreamRead reports the count from whichever producer ran last.
		bytesRead = patchExtractor.getInStreamRead();

	}

	/**
	 * Nulling the fields lets release run twice without releasing a producer a second time.
	 */
	public void release() {
		if (sequentialBinaryPatch != null) {
			sequentialBinaryPatch.release();
			sequentialBinaryPatch = null;
		}
		if (parallelBinaryPatch != null) {
			parallelBinaryPatch.release();
			parallelBinaryPatch = null;
		}
	}
}
